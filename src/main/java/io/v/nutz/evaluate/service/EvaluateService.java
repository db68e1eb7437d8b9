/*
 * Manages evaluations together with their evaluate_range rows. add and edit write both inside one
 * transaction. getEvaluateList uses the range to find which evaluations a user's union may join,
 * and findOne returns the evaluation and its range in one map.
 */
package io.v.nutz.evaluate.service;

import io.v.nutz.evaluate.models.Evaluate;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Trans;

/**
 * 评优评先及其参与范围（evaluate_range，每个工会一行）
 */
@IocBean(args = "refer:dao")
public class EvaluateService extends ViService<Evaluate> {

    public EvaluateService(Dao dao) {
        super(dao);
    }

    public Object pageData(PageForm pageForm, Cnd cnd) {
        Sql sql = Sqls.create("""
                SELECT
                    e.*,
                    h.name AS honorName,
                    GROUP_CONCAT(un.unionName) AS unionNames
                FROM
                    evaluate e
                    LEFT JOIN honor_basic_settings h ON h.id = e.honorId
                    LEFT JOIN evaluate_range r ON r.evaluateId = e.id
                    LEFT JOIN sys_union un ON un.id = r.unionId
                $condition
                """);
        // The ordering puts the latest start time first.
        sql.setCondition(cnd.desc("e.startTime"));
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    public List<NutMap> getEvaluateList(String userId) {
        // DISTINCT keeps one row per evaluation even if its range lists the user's union twice. A
        // user whose union has no range rows gets an empty list.
        Sql sql = Sqls.create("""
                SELECT DISTINCT
                    e.*
                FROM
                    evaluate e
                    JOIN evaluate_range r ON r.evaluateId = e.id
                    JOIN sys_user u ON u.unionid = r.unionId
                WHERE
                    u.id = @userId
                ORDER BY e.startTime DESC
                """).setParam("userId", userId);
        return listMap(sql);
    }

    public void add(Evaluate evaluate, List<NutMap> range) {
        // If any range insert fails, the evaluation insert rolls back too. The id read by
        // insertRange was set by the uuid() prefix during insert.
        Trans.exec(() -> {
            insert(evaluate);
            insertRange(evaluate.getId(), range);
        });
    }

    public void edit(Evaluate evaluate, List<NutMap> range) {
        Trans.exec(() -> {
            // Null fields of evaluate keep their stored values. The range is replaced, not merged:
            // all old rows are cleared first, so an empty or null list leaves no range.
            updateIgnoreNull(evaluate);
            dao().clear("evaluate_range", Cnd.where("evaluateId", "=", evaluate.getId()));
            insertRange(evaluate.getId(), range);
        });
    }

    private void insertRange(String evaluateId, List<NutMap> range) {
        if (range != null) {
            for (NutMap item : range) {
                // Each row gets a fresh UU32 id. An item without unionId still inserts a row, with
                // a null unionId.
                dao().insert("evaluate_range", Chain.make("id", R.UU32()).add("evaluateId", evaluateId).add("unionId", item.getString("unionId")));
            }
        }
    }

    /**
     * 评优评先及其参与范围，形如 doHandle 的参数 {evaluate, data}
     */
    public NutMap findOne(String id) {
        Sql sql = Sqls.create("SELECT unionId FROM evaluate_range WHERE evaluateId = @id").setParam("id", id);
        return NutMap.NEW().setv("evaluate", fetch(id)).setv("data", listMap(sql));
    }
}

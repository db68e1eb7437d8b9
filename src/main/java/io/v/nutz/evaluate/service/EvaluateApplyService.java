/*
 * Reads and deletes applications. pageData adds the evaluation name and the state's name and
 * colour, while findOne and doDelete pass the id straight to the inherited fetch and delete.
 */
package io.v.nutz.evaluate.service;

import io.v.nutz.evaluate.models.EvaluateApply;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 评优评先申请
 */
@IocBean(args = "refer:dao")
public class EvaluateApplyService extends ViService<EvaluateApply> {

    public EvaluateApplyService(Dao dao) {
        super(dao);
    }

    public Object pageData(PageForm pageForm, Cnd cnd) {
        Sql sql = Sqls.create("""
                SELECT
                    app.*,
                    e.name AS evaluateName,
                    state.stateName,
                    state.stateColor
                FROM
                    evaluate_apply app
                    LEFT JOIN evaluate e ON e.id = app.evaluateId
                    LEFT JOIN audit_state state ON state.stateId = app.stateId
                $condition
                """);
        // desc adds the ordering to the caller's own Cnd before it replaces $condition. The LEFT
        // JOINs keep an application whose evaluation or state row is missing, with null names.
        sql.setCondition(cnd.desc("app.applyTime"));
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    public EvaluateApply findOne(String id) {
        return fetch(id);
    }

    /**
     * Gives the number of rows removed; the tests expect 1 for an existing id.
     */
    public int doDelete(String id) {
        return delete(id);
    }
}

/*
 * A generic service on BaseServiceImpl. The second constructor fixes the entity class explicitly,
 * and listMap serves hand-written SQL whose rows fit no entity.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Dao;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * 通用服务
 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao) {
        super(dao);
    }

    public ViService(Dao dao, Class<T> entityType) {
        super(dao);
        setEntityType(entityType);
    }

    /**
     * 查询为 NutMap 列表；键保留列名原样，读取时不区分大小写
     */
    public List<NutMap> listMap(Sql sql) {
        // The callback copies each column of each row under its label, so an "AS evaluateName"
        // alias becomes the key. A later column with the same label overwrites an earlier one. The
        // list it returns is what getList hands back after execute.
        sql.setCallback((conn, rs, s) -> {
            List<NutMap> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                NutMap row = new IgnoreCaseMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    private static class IgnoreCaseMap extends NutMap {

        /**
         * An exact key wins. Otherwise the first key that matches ignoring case is used, so
         * get("statename") finds "stateName"; a miss gives null.
         */
        @Override
        public Object get(Object key) {
            if (containsKey(key)) {
                return super.get(key);
            }
            for (Map.Entry<String, Object> entry : entrySet()) {
                if (entry.getKey().equalsIgnoreCase(String.valueOf(key))) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }
}

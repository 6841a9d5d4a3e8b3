/*
 * Reads table structure from a live database through JDBC DatabaseMetaData. It opens and closes
 * connections, pulls the database name out of a URL, lists base tables, builds a ColumnInfo for
 * each column and finds the primary-key column. The three metadata methods take an already open
 * Connection plus the database name as catalog, and leave closing the connection to
 * closeConnection. Every ResultSet is closed by try-with-resources, even when reading fails.
 */
package cn.jallavo.generator.util;

import cn.jallavo.generator.model.ColumnInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC 工具类，通过 DatabaseMetaData 读取表结构（数据库名作为 catalog）
 */
public class JdbcUtil {

    /**
     * 获取数据库连接
     */
    public static Connection getConnection(String url, String username, String password) throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * 关闭数据库连接（忽略异常）
     */
    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // 忽略关闭错误
        }
    }

    /**
     * 从JDBC URL中提取数据库名，如 jdbc:mysql://host:port/db?params 中的 db
     * @return 数据库名，URL中没有时为null
     */
    public static String extractDatabaseName(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0) {
            path = path.substring(0, queryIndex);
        }
        int hostIndex = path.indexOf("//");
        if (hostIndex >= 0) {
            path = path.substring(hostIndex + 2);
        }
        int slashIndex = path.indexOf('/');
        if (slashIndex < 0 || slashIndex == path.length() - 1) {
            return null;
        }
        return path.substring(slashIndex + 1);
    }

    /**
     * 获取数据库中所有表名
     */
    public static List<String> getTableNames(Connection connection, String databaseName) throws SQLException {
        List<String> tableNames = new ArrayList<>();
        // The type filter TABLE leaves out views, and the % pattern matches every table name in
        // the catalog.
        try (ResultSet rs = connection.getMetaData().getTables(databaseName, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tableNames.add(rs.getString("TABLE_NAME"));
            }
        }
        return tableNames;
    }

    /**
     * 获取表的列信息（按列顺序，表不存在时为空列表）
     */
    public static List<ColumnInfo> getColumnInfos(Connection connection, String databaseName, String tableName) throws SQLException {
        List<ColumnInfo> columns = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        // getColumns treats the table name as a LIKE pattern, so it is escaped here;
        // getPrimaryKeys below takes a plain name and gets it unescaped.
        try (ResultSet rs = metaData.getColumns(databaseName, null, escapePattern(tableName, metaData), "%")) {
            while (rs.next()) {
                ColumnInfo column = new ColumnInfo();
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setJdbcType(rs.getInt("DATA_TYPE"));
                column.setTypeName(rs.getString("TYPE_NAME"));
                column.setRemarks(rs.getString("REMARKS"));
                // The Java type depends on both the JDBC code and the type name; the tests expect
                // BIGINT with BIGINT UNSIGNED to map to java.math.BigInteger.
                column.setJavaType(NameUtil.jdbcTypeToJavaType(column.getJdbcType(), column.getTypeName()));
                column.setPropertyName(NameUtil.columnNameToPropertyName(column.getColumnName()));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * 获取表的主键列名（联合主键取第一列）
     * @return 主键列名，无主键时为null
     */
    public static String getPrimaryKey(Connection connection, String databaseName, String tableName) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(databaseName, null, tableName)) {
            String primaryKey = null;
            // Rows come ordered by column name; the first key column is the one with KEY_SEQ 1
            while (rs.next()) {
                // The first row is kept as a fallback, and a row with KEY_SEQ 1 replaces it. For a
                // key on (b, a) with rows returned as a then b, a is taken first and b then
                // overrides it.
                if (primaryKey == null || rs.getInt("KEY_SEQ") == 1) {
                    primaryKey = rs.getString("COLUMN_NAME");
                }
            }
            return primaryKey;
        }
    }

    /**
     * 转义表名中的通配符，使 "sys_user" 不匹配 "sysXuser"
     */
    private static String escapePattern(String name, DatabaseMetaData metaData) throws SQLException {
        String escape = metaData.getSearchStringEscape();
        // The escape character itself is doubled first, so that the escapes added afterwards for _
        // and % are not doubled again; with a backslash escape, sys_user becomes sys\_user.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }
}

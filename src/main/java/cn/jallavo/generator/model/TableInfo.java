/*
 * Holds what is known about one table: its name, its columns in order, a single primary-key column
 * name, the class and object names derived from the table name, and the table comment. Every
 * setter stores its argument as given, so the column list is shared with whoever passed it in.
 */
package cn.jallavo.generator.model;

import java.util.List;

/**
 * 表信息
 */
public class TableInfo {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 列信息（按列顺序）
     */
    private List<ColumnInfo> columns;

    /**
     * 主键列名（无主键时为null）
     */
    private String primaryKey;

    /**
     * 类名（大驼峰，已去除表前缀）
     */
    private String className;

    /**
     * 对象名（小驼峰，已去除表前缀）
     */
    private String objectName;

    /**
     * 表注释
     */
    private String tableComment;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> columns) {
        this.columns = columns;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Only one name fits here, and JdbcUtil.getPrimaryKey returns just one column even for a
     * composite key.
     */
    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getTableComment() {
        return tableComment;
    }

    public void setTableComment(String tableComment) {
        this.tableComment = tableComment;
    }
}

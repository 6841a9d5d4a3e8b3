/*
 * Holds the metadata of one table column: its name, java.sql.Types code, database type name,
 * mapped Java type, camel-case property name, remarks and a primary-key flag.
 * JdbcUtil.getColumnInfos fills every field except the primary-key flag, which keeps its false
 * default there.
 */
package cn.jallavo.generator.model;

/**
 * 列信息
 */
public class ColumnInfo {

    /**
     * 列名
     */
    private String columnName;

    /**
     * JDBC类型（java.sql.Types中的值）
     */
    private int jdbcType;

    /**
     * 数据库类型名称，如 BIGINT UNSIGNED
     */
    private String typeName;

    /**
     * Java类型全名，如 java.lang.Long
     */
    private String javaType;

    /**
     * 属性名（小驼峰）
     */
    private String propertyName;

    /**
     * 列注释
     */
    private String remarks;

    /**
     * 是否主键列
     */
    private Boolean isPrimary = false;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    /**
     * A primitive int, so a column whose type was never set reads as 0 rather than null.
     */
    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * JdbcUtil derives this from the column name through NameUtil.columnNameToPropertyName; the
     * tests expect user_name to come out as userName.
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Boolean getIsPrimary() {
        return isPrimary;
    }

    /**
     * Null is stored as given, replacing the false default.
     */
    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }
}

package cn.jallavo.generator.util;

/**
 * 命名转换工具类
 * 
 * <p>提供表名、列名到类名、属性名的转换功能，以及 JDBC 类型到 Java 类型的映射。</p>
 */
public class NameUtil {
    
    /**
     * 将表名转换为大驼峰命名（类名）
     * 
     * <p>示例：</p>
     * <ul>
     *   <li>sys_user -> SysUser</li>
     *   <li>user_info -> UserInfo</li>
     * </ul>
     * 
     * @param tableName 表名
     * @param tablePrefix 表前缀，如 "sys_"
     * @return 类名
     */
    public static String tableNameToClassName(String tableName, String... tablePrefix) {
        // Null or empty names give "" before any prefix is removed.
        if (tableName == null || tableName.isEmpty()) {
            return "";
        }
        
        // 移除表前缀
        String name = tableName;
        // Only the first matching prefix in argument order is removed, so list longer prefixes
        // before their shorter forms. For example, with "sys_" and "sys_user_", "sys_user_role"
        // becomes "user_role" (UserRole) instead of "role".
        if (tablePrefix != null && tablePrefix.length > 0) {
            for (String prefix : tablePrefix) {
                if (name.startsWith(prefix)) {
                    // An empty prefix always matches and removes nothing, and it stops the loop.
                    name = name.substring(prefix.length());
                    break;
                }
            }
        }
        
        // 转换为大驼峰
        return toCamelCase(name, true);
    }
    
    /**
     * 将表名转换为小驼峰命名（对象名）
     * 
     * <p>示例：</p>
     * <ul>
     *   <li>sys_user -> sysUser</li>
     *   <li>user_info -> userInfo</li>
     * </ul>
     * 
     * @param tableName 表名
     * @param tablePrefix 表前缀，如 "sys_"
     * @return 对象名
     */
    public static String tableNameToObjectName(String tableName, String... tablePrefix) {
        // Same prefix rules as tableNameToClassName; only the case of the first letter differs.
        if (tableName == null || tableName.isEmpty()) {
            return "";
        }
        
        // 移除表前缀
        String name = tableName;
        if (tablePrefix != null && tablePrefix.length > 0) {
            for (String prefix : tablePrefix) {
                if (name.startsWith(prefix)) {
                    name = name.substring(prefix.length());
                    break;
                }
            }
        }
        
        // 转换为小驼峰
        return toCamelCase(name, false);
    }
    
    /**
     * 将列名转换为小驼峰命名（属性名）
     * 
     * <p>示例：</p>
     * <ul>
     *   <li>user_name -> userName</li>
     *   <li>create_time -> createTime</li>
     * </ul>
     * 
     * @param columnName 列名
     * @return 属性名
     */
    public static String columnNameToPropertyName(String columnName) {
        if (columnName == null || columnName.isEmpty()) {
            return "";
        }
        
        // No prefix is removed from column names.
        return toCamelCase(columnName, false);
    }
    
    /**
     * 转换为驼峰命名
     * 
     * @param name 原始名称（带下划线）
     * @param firstUpper 首字母是否大写（true=大驼峰，false=小驼峰）
     * @return 驼峰命名
     */
    private static String toCamelCase(String name, boolean firstUpper) {
        // A name that is only separators, such as "__", also gives "".
        if (name == null || name.isEmpty()) {
            return "";
        }
        
        StringBuilder result = new StringBuilder();
        boolean upperNext = firstUpper;
        
        for (char c : name.toCharArray()) {
            // Both '_' and '-' split words, and repeated separators act as one. For example,
            // "user__name" gives "userName".
            if (c == '_' || c == '-') {
                upperNext = true;
            } else {
                if (upperNext) {
                    result.append(Character.toUpperCase(c));
                    upperNext = false;
                } else {
                    // Letters outside word starts are lowercased, so "userName" becomes
                    // "username". Existing camel case is not kept.
                    result.append(Character.toLowerCase(c));
                }
            }
        }
        
        return result.toString();
    }
    
    /**
     * JDBC 类型到 Java 类型映射
     * 
     * @param jdbcType JDBC 类型
     * @param typeName 类型名称（如 int unsigned 需要特殊处理）
     * @return Java 类型名称
     */
    public static String jdbcTypeToJavaType(int jdbcType, String typeName) {
        // 处理 unsigned 类型
        if (typeName != null && typeName.toLowerCase().contains("unsigned")) {
            // "bigint" is checked first because "int" is also inside "bigint". Unsigned BIGINT is
            // widened to BigInteger.
            if (typeName.toLowerCase().contains("bigint")) {
                return "java.math.BigInteger";
            }
            // Any other unsigned type that contains "int", such as INT, TINYINT, SMALLINT or
            // MEDIUMINT, becomes Long. Unsigned types without "int" fall through to the JDBC code.
            if (typeName.toLowerCase().contains("int")) {
                return "java.lang.Long";
            }
        }
        
        // 标准 JDBC 类型映射
        switch (jdbcType) {
            // SQL基本类型（INT, BIGINT, SMALLINT, TINYINT）
            case java.sql.Types.INTEGER:
                return "java.lang.Integer";
            case java.sql.Types.BIGINT:
                return "java.lang.Long";
            case java.sql.Types.SMALLINT:
                return "java.lang.Short";
            case java.sql.Types.TINYINT:
                return "java.lang.Byte";
                
            // 小数类型（DECIMAL, NUMERIC, REAL/FLOAT/DOUBLE）
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return "java.math.BigDecimal";
            case java.sql.Types.REAL:
            case java.sql.Types.FLOAT:
                return "java.lang.Float";
            case java.sql.Types.DOUBLE:
                return "java.lang.Double";
                
            // 字符串类型（VARCHAR, CHAR, LONGVARCHAR 及对应的 N 类型）
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.NCHAR:
                return "java.lang.String";
                
            // 时间类型（DATE, TIME, TIMESTAMP）
            case java.sql.Types.DATE:
                // DATE and TIMESTAMP both map to java.util.Date, but TIME keeps java.sql.Time.
                return "java.util.Date";
            case java.sql.Types.TIME:
                return "java.sql.Time";
            case java.sql.Types.TIMESTAMP:
                return "java.util.Date";
                
            // 布尔类型（BOOLEAN, BIT）
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return "java.lang.Boolean";
                
            // 二进制类型（BINARY, VARBINARY, LONGVARBINARY）
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
                return "byte[]";
                
            // 大对象类型（CLOB, BLOB）
            case java.sql.Types.CLOB:
                return "java.sql.Clob";
            case java.sql.Types.BLOB:
                return "java.sql.Blob";
                
            default:
                // Any code not listed, including NULL and OTHER, gives Object.
                return "java.lang.Object"; // 未知类型默认使用 Object
        }
    }
    
    /**
     * 简化类型名称（用于 import 语句）
     * 
     * <p>示例：</p>
     * <ul>
     *   <li>java.lang.String -> String</li>
     *   <li>java.math.BigDecimal -> BigDecimal</li>
     * </ul>
     * 
     * @param fullTypeName 完整类型名称
     * @return 简化后的类型名称
     */
    public static String simplifyTypeName(String fullTypeName) {
        if (fullTypeName == null || fullTypeName.isEmpty()) {
            return "Object";
        }
        
        // Only the last dot counts, so nested names such as "a.B.C" give "C". Array names such as
        // "byte[]" have no dot and are kept as they are.
        if (fullTypeName.contains(".")) {
            return fullTypeName.substring(fullTypeName.lastIndexOf('.') + 1);
        }
        
        return fullTypeName;
    }
}

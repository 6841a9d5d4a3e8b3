/*
 * Loads, resolves and saves UTF-8 properties files. replaceVariables rewrites every value in
 * place, taking each ${name} from the fixed values passed in or from another entry of the same
 * Properties. It resolves references inside references up to a depth limit. save writes the
 * entries one per line in a chosen order, using Properties.store for escaping so that load reads
 * the same entries back.
 */
package cn.jallavo.generator.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties 配置文件工具类（统一使用UTF-8）
 */
public class PropertiesUtil {

    /**
     * Group 1 captures the name between ${ and the first closing brace; at least one character is
     * required, so ${} is left alone.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * 引用嵌套的最大层数，防止循环引用
     */
    private static final int MAX_DEPTH = 10;

    /**
     * 加载配置文件
     */
    public static Properties load(String filePath) throws IOException {
        Properties properties = new Properties();
        // Reading through a UTF-8 Reader matters because Properties.load on an InputStream decodes
        // as ISO-8859-1.
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(filePath)), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * 获取配置项，不存在时返回默认值
     */
    public static String getProperty(Properties properties, String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * 替换配置值中引用同一文件其他配置项的 ${key} 变量（支持嵌套引用）
     */
    public static void replaceVariables(Properties properties) {
        replaceVariables(properties, null, null);
    }

    /**
     * 替换配置值中的变量，${project.basedir} 和 ${jallavo.home} 取自参数，其余取自同一文件的配置项
     */
    public static void replaceVariables(Properties properties, String projectBasedir, String jallavoHome) {
        // Fixed values are checked before file entries, so an entry named project.basedir in the
        // file is ignored when the argument is given.
        Map<String, String> fixedValues = new HashMap<>();
        if (projectBasedir != null) {
            fixedValues.put("project.basedir", projectBasedir);
        }
        if (jallavoHome != null) {
            fixedValues.put("jallavo.home", jallavoHome);
        }
        // stringPropertyNames returns a snapshot set, so setting values inside the loop is
        // allowed.
        for (String key : properties.stringPropertyNames()) {
            properties.setProperty(key, resolve(properties.getProperty(key), properties, fixedValues, 0));
        }
    }

    private static String resolve(String value, Properties properties, Map<String, String> fixedValues, int depth) {
        // Past MAX_DEPTH the value is returned unresolved. For loop=${loop}, the chain of lookups
        // reaches depth 11, returns ${loop} as is, and the entry keeps its original text.
        if (value == null || depth > MAX_DEPTH) {
            return value;
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = fixedValues.containsKey(name) ? fixedValues.get(name) : properties.getProperty(name);
            // An unknown reference is kept as written
            replacement = replacement == null ? matcher.group() : resolve(replacement, properties, fixedValues, depth + 1);
            // quoteReplacement stops a $ or a backslash in the value, such as in a Windows path,
            // from being read as a group reference or an escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 按指定顺序保存配置文件，未列出的配置项按名称排序追加在后
     * @param properties 配置
     * @param filePath 文件路径
     * @param comment 文件头注释
     * @param keyOrder 配置项顺序
     */
    public static void save(Properties properties, String filePath, String comment, String[] keyOrder) throws IOException {
        // keyOrder entries come first even if they are absent from properties, where they are
        // skipped below; a key listed twice there is written twice.
        List<String> keys = new ArrayList<>(Arrays.asList(keyOrder));
        List<String> otherKeys = new ArrayList<>(properties.stringPropertyNames());
        otherKeys.removeAll(keys);
        Collections.sort(otherKeys);
        keys.addAll(otherKeys);

        StringBuilder content = new StringBuilder();
        if (comment != null) {
            content.append("# ").append(comment).append(System.lineSeparator());
        }
        for (String key : keys) {
            String value = properties.getProperty(key);
            if (value == null) {
                continue;
            }
            // Properties.store escapes the line so that Properties.load reads it back unchanged
            Properties single = new Properties();
            single.setProperty(key, value);
            StringWriter writer = new StringWriter();
            single.store(writer, null);
            // store also writes a timestamp comment line, which is dropped here along with blank
            // lines. A key starting with # is not dropped by this, because store escapes it with a
            // backslash.
            for (String line : writer.toString().split("\\R")) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    content.append(line).append(System.lineSeparator());
                }
            }
        }
        // Properties.store on a Writer leaves non-ASCII text such as Chinese unescaped, and
        // writeFile stores it as UTF-8, which is what load expects.
        FileUtil.writeFile(filePath, content.toString());
    }
}

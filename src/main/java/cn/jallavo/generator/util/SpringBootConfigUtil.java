/*
 * Finds a JDBC url, username and password under a project's src/main/resources. getDatabaseConfig
 * reads spring.profiles.active from the main files, parses application-{profile} if it exists, and
 * falls back to the first main file that exists. parseDatabaseConfig picks the properties or YAML
 * parser by extension. Both parsers write to the caller's map only when they find a non-empty url,
 * and then they fill all three keys. Every read and parse error is swallowed, so a missing
 * configuration shows up as an empty map, never an exception.
 */
package cn.jallavo.generator.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;

/**
 * Spring Boot 配置文件工具类
 * 
 * <p>支持从 application.properties、application.yml、application.yaml 中读取
 * spring.datasource 配置（支持单数据源和多数据源），以及通过
 * spring.profiles.active 配置项指定激活的 profile，读取
 * application-{active}.properties|yml|yaml 中的数据源配置。</p>
 * 
 * <p>数据源配置优先级：</p>
 * <ol>
 *   <li>先读取 spring.profiles.active 指定的 profile 配置文件</li>
 *   <li>如果不存在，则读取主配置文件（application.properties|yml|yaml）</li>
 * </ol>
 */
public class SpringBootConfigUtil {
    
    /**
     * File names are joined to the resources directory with a forward slash; their order in the
     * lookup methods sets precedence: properties, then yml, then yaml.
     */
    private static final String APPLICATION_PROPERTIES = "application.properties";
    private static final String APPLICATION_YML = "application.yml";
    private static final String APPLICATION_YAML = "application.yaml";
    
    /**
     * 获取数据库配置信息
     * 
     * <p>读取顺序：</p>
     * <ol>
     *   <li>先读取 spring.profiles.active 指定的 profile 配置文件</li>
     *   <li>如果不存在，则读取主配置文件</li>
     * </ol>
     * 
     * @param projectBasedir 项目根目录
     * @return 数据库配置信息（url、username、password），如果未找到则返回空的 Map
     */
    public static Map<String, String> getDatabaseConfig(String projectBasedir) {
        // A new map is created for each call. It is also the output parameter passed to the
        // parsers, so its emptiness is the signal of success.
        Map<String, String> config = new HashMap<>();
        
        String resourcesDir = projectBasedir + "/src/main/resources";
        // A missing or non-directory resources path yields the empty map at once.
        if (!FileUtil.exists(resourcesDir) || !FileUtil.isDirectory(resourcesDir)) {
            return config;
        }
        
        // 首先尝试从 active profile 的配置文件中读取
        String activeProfile = getActiveProfile(resourcesDir);
        // The profile value is used as it stands in the file name. Example: dev looks for
        // application-dev.properties, then application-dev.yml, then application-dev.yaml.
        if (activeProfile != null && !activeProfile.isEmpty()) {
            String profileConfigFile = getProfileConfigFile(resourcesDir, activeProfile);
            if (profileConfigFile != null && FileUtil.exists(profileConfigFile)) {
                try {
                    String configContent = FileUtil.readFile(profileConfigFile);
                    parseDatabaseConfig(profileConfigFile, configContent, config);
                    // 如果从 profile 配置文件中成功读取到配置，直接返回
                    if (!config.isEmpty()) {
                        return config;
                    }
                } catch (Exception e) {
                    // 忽略读取错误
                }
            }
        }
        
        // 如果 profile 配置文件中未找到，则从主配置文件中读取
        String mainConfigFile = getMainConfigFile(resourcesDir);
        // Only the first main file that exists is parsed. With both application.properties and
        // application.yml present, the yml file is never read for the datasource.
        if (mainConfigFile != null && FileUtil.exists(mainConfigFile)) {
            try {
                String configContent = FileUtil.readFile(mainConfigFile);
                parseDatabaseConfig(mainConfigFile, configContent, config);
            } catch (Exception e) {
                // 忽略读取错误
            }
        }
        
        // Either all three keys or none are present, because the parsers put url, username and
        // password together.
        return config;
    }
    
    /**
     * 从主配置文件获取 active profile 配置项
     * 
     * @param resourcesDir 资源目录
     * @return active profile 的值，如果未配置则返回 null
     */
    private static String getActiveProfile(String resourcesDir) {
        // 尝试从 application.properties 读取
        String propertiesFile = resourcesDir + "/" + APPLICATION_PROPERTIES;
        // A non-empty properties value is taken before any YAML file is examined; an absent or
        // empty value falls through to the YAML files.
        if (FileUtil.exists(propertiesFile)) {
            try {
                Properties properties = PropertiesUtil.load(propertiesFile);
                String springProfilesActive = properties.getProperty("spring.profiles.active");
                if (springProfilesActive != null && !springProfilesActive.isEmpty()) {
                    return springProfilesActive.trim();
                }
            } catch (Exception e) {
                // 忽略读取错误
            }
        }
        
        // 尝试从 application.yml 读取
        String ymlFile = resourcesDir + "/" + APPLICATION_YML;
        if (FileUtil.exists(ymlFile)) {
            String active = getActiveProfileFromYaml(ymlFile);
            // A yml file without the setting lets application.yaml be tried too.
            if (active != null) {
                return active;
            }
        }
        
        // 尝试从 application.yaml 读取
        String yamlFile = resourcesDir + "/" + APPLICATION_YAML;
        if (FileUtil.exists(yamlFile)) {
            return getActiveProfileFromYaml(yamlFile);
        }
        
        return null;
    }
    
    /**
     * 从 YAML 文件中获取 active profile
     * 
     * @param yamlFilePath YAML 文件路径
     * @return active profile 的值
     */
    private static String getActiveProfileFromYaml(String yamlFilePath) {
        try {
            Yaml yaml = new Yaml();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = yaml.load(FileUtil.readFile(yamlFilePath));
            
            if (data == null || !data.containsKey("spring")) {
                return null;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> spring = (Map<String, Object>) data.get("spring");
            
            if (spring == null || !spring.containsKey("profiles")) {
                return null;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> profiles = (Map<String, Object>) spring.get("profiles");
            if (profiles == null) {
                return null;
            }
            
            Object active = profiles.get("active");
            if (active == null) {
                return null;
            }
            
            // toString lets a non-string scalar be used; a number such as 1 becomes the profile
            // name 1.
            return active.toString();
        } catch (Exception e) {
            // 忽略读取错误
            return null;
        }
    }
    
    /**
     * 获取主配置文件路径
     * 
     * @param resourcesDir 资源目录
     * @return 配置文件路径，如果不存在则返回 null
     */
    private static String getMainConfigFile(String resourcesDir) {
        // 尝试 application.properties
        String propertiesFile = resourcesDir + "/" + APPLICATION_PROPERTIES;
        // Only one path is returned even when several files exist; the first match in precedence
        // order wins.
        if (FileUtil.exists(propertiesFile)) {
            return propertiesFile;
        }
        
        // 尝试 application.yml
        String ymlFile = resourcesDir + "/" + APPLICATION_YML;
        if (FileUtil.exists(ymlFile)) {
            return ymlFile;
        }
        
        // 尝试 application.yaml
        String yamlFile = resourcesDir + "/" + APPLICATION_YAML;
        if (FileUtil.exists(yamlFile)) {
            return yamlFile;
        }
        
        return null;
    }
    
    /**
     * 获取 profile 配置文件路径
     * 
     * @param resourcesDir 资源目录
     * @param profile profile 名称
     * @return 配置文件路径，如果不存在则返回 null
     */
    private static String getProfileConfigFile(String resourcesDir, String profile) {
        // 尝试 application-{profile}.properties
        String propertiesFile = resourcesDir + "/application-" + profile + ".properties";
        // Profile files follow the same extension precedence as the main files.
        if (FileUtil.exists(propertiesFile)) {
            return propertiesFile;
        }
        
        // 尝试 application-{profile}.yml
        String ymlFile = resourcesDir + "/application-" + profile + ".yml";
        if (FileUtil.exists(ymlFile)) {
            return ymlFile;
        }
        
        // 尝试 application-{profile}.yaml
        String yamlFile = resourcesDir + "/application-" + profile + ".yaml";
        if (FileUtil.exists(yamlFile)) {
            return yamlFile;
        }
        
        return null;
    }
    
    /**
     * 解析数据库配置
     * 
     * @param configFilePath 配置文件路径（用于判断文件类型）
     * @param configContent 配置文件内容
     * @param config 输出参数，存储解析后的配置
     */
    private static void parseDatabaseConfig(String configFilePath, String configContent, Map<String, String> config) {
        // Null or empty content leaves the map untouched.
        if (configContent == null || configContent.isEmpty()) {
            return;
        }
        
        // 根据文件扩展名判断是 properties 还是 yml/yaml
        if (configFilePath != null) {
            // The extension check is case-insensitive, so a name ending in .YML is parsed as YAML.
            String lowerPath = configFilePath.toLowerCase();
            if (lowerPath.endsWith(".properties")) {
                parsePropertiesConfig(configContent, config);
                return;
            }
            if (lowerPath.endsWith(".yml") || lowerPath.endsWith(".yaml")) {
                parseYamlConfig(configContent, config);
                return;
            }
        }
        
        // 如果文件路径无法判断，通过内容判断：不以 # 开头且不含 = 时按 yml 处理，否则按 properties 处理
        if (!configContent.trim().startsWith("#") && !configContent.contains("=")) {
            parseYamlConfig(configContent, config);
        } else {
            parsePropertiesConfig(configContent, config);
        }
    }
    
    /**
     * 解析 properties 格式的数据库配置
     * 
     * <p>支持以下格式：</p>
     * <ul>
     *   <li>单数据源：spring.datasource.url</li>
     *   <li>多数据源：spring.datasource.primary.url, spring.datasource.first.url 等</li>
     * </ul>
     * 
     * @param propertiesContent properties 文件内容
     * @param config 输出参数，存储解析后的配置
     */
    private static void parsePropertiesConfig(String propertiesContent, Map<String, String> config) {
        try {
            Properties properties = new Properties();
            // Properties.load applies properties syntax to the text: both = and : separate keys
            // from values, and backslashes act as escapes.
            properties.load(new java.io.StringReader(propertiesContent));
            
            // 优先查找单数据源配置
            String[] prefixes = {
                "spring.datasource",
                "spring.datasource.primary",
                "spring.datasource.first",
                "spring.datasource.master",
                "spring.datasource.default"
            };
            
            // Prefixes are tried in array order and the first with a non-empty url wins, so
            // spring.datasource.url beats spring.datasource.primary.url. Example: with only
            // spring.datasource.master.url=jdbc:x set, url becomes jdbc:x, and username and
            // password come from the master prefix or become empty strings.
            for (String prefix : prefixes) {
                String url = properties.getProperty(prefix + ".url");
                // A whitespace-only url passes this check and is stored trimmed as an empty
                // string.
                if (url != null && !url.isEmpty()) {
                    config.put("url", url.trim());
                    String username = properties.getProperty(prefix + ".username");
                    config.put("username", username != null ? username.trim() : "");
                    String password = properties.getProperty(prefix + ".password");
                    config.put("password", password != null ? password.trim() : "");
                    // Returning on the first hit keeps username and password from the same prefix
                    // as the url.
                    return;
                }
            }
            
            // 再次尝试从 datasource 根配置查找
            String url = properties.getProperty("spring.datasource.url");
            if (url != null && !url.isEmpty()) {
                config.put("url", url.trim());
                String username = properties.getProperty("spring.datasource.username");
                config.put("username", username != null ? username.trim() : "");
                String password = properties.getProperty("spring.datasource.password");
                config.put("password", password != null ? password.trim() : "");
                return;
            }
            
        } catch (Exception e) {
            // 忽略解析错误
        }
    }
    
    /**
     * 解析 YAML 格式的数据库配置
     * 
     * <p>支持以下格式：</p>
     * <ul>
     *   <li>单数据源：spring.datasource.url</li>
     *   <li>多数据源：
     *     <pre>
     *     spring:
     *       datasource:
     *         primary:
     *           url: ...
     *         first:
     *           url: ...
     *     </pre>
     *   </li>
     * </ul>
     * 
     * @param yamlContent YAML 文件内容
     * @param config 输出参数，存储解析后的配置
     */
    private static void parseYamlConfig(String yamlContent, Map<String, String> config) {
        try {
            Yaml yaml = new Yaml();
            // yml 文件可能包含多个以行首 --- 分隔的文档，
            // 先按分隔行拆分，依次解析，取第一个解析结果非空的文档
            String[] documents = yamlContent.split("(?m)^---(?=\\s|$)");
            Map<String, Object> data = null;
            for (String doc : documents) {
                if (!doc.trim().isEmpty()) {
                    try {
                        // The first non-blank document that loads to a non-null map is used, and
                        // later documents are ignored. A document whose top level is not a map
                        // raises ClassCastException at this assignment; it is caught here, so the
                        // next document is tried.
                        data = yaml.load(doc);
                        if (data != null) {
                            break; // 找到有效文档，直接跳出
                        }
                    } catch (Exception e) {
                        // 忽略解析错误，继续尝试下一个文档
                    }
                }
            }

            // This fallback parses the whole text when no piece gave a map. An error here, such as
            // from a multi-document stream, goes to the outer catch and leaves the map empty.
            if (data == null) {
                data = yaml.load(yamlContent);
            }

            if (data == null || !data.containsKey("spring")) {
                return;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> spring = (Map<String, Object>) data.get("spring");
            if (spring == null) {
                return;
            }
            
            Object datasourceObj = spring.get("datasource");
            if (datasourceObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> datasource = (Map<String, Object>) datasourceObj;
                
                // 尝试直接提取 url 等信息（单数据源）
                extractDatasourceConfig(datasource, config);
                if (!config.isEmpty()) {
                    return;
                }
            }
            
            // 如果直接提取失败，查找多数据源（primary, first 等）
            String[] dataSourceKeys = {"primary", "first", "master", "default"};
            for (String key : dataSourceKeys) {
                // For each name, the spring-level key datasource-{name} is tried before the nested
                // datasource mapping. Example: for primary, spring.datasource-primary wins over
                // spring.datasource.primary.
                Object multiDsObj = spring.get("datasource-" + key);
                if (multiDsObj == null && spring.containsKey("datasource")) {
                    // 尝试从 datasource 中获取子配置
                    Object dsObj = spring.get("datasource");
                    if (dsObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> dsMap = (Map<String, Object>) dsObj;
                        multiDsObj = dsMap.get(key);
                    }
                }
                // A value that is missing or not a map is skipped, and the next name is tried.
                if (multiDsObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> multiDs = (Map<String, Object>) multiDsObj;
                    extractDatasourceConfig(multiDs, config);
                    if (!config.isEmpty()) {
                        return;
                    }
                }
            }
            
        } catch (Exception e) {
            // 忽略解析错误
        }
    }
    
    /**
     * 从 datasource 配置中提取数据库连接信息
     * 
     * @param datasource datasource 配置 Map
     * @param config 输出参数，存储提取的配置
     */
    private static void extractDatasourceConfig(Map<String, Object> datasource, Map<String, String> config) {
        if (datasource == null) {
            return;
        }
        
        // url takes precedence over jdbc-url whenever url is present, even if it is blank; a blank
        // url puts nothing in the map.
        Object urlObj = datasource.get("url");
        if (urlObj == null) {
            // 尝试其他可能的字段名
            urlObj = datasource.get("jdbc-url");
        }
        
        if (urlObj != null) {
            // Values go through toString, so a scalar that YAML parsed as a number or boolean is
            // still accepted as text.
            String url = urlObj.toString().trim();
            if (!url.isEmpty()) {
                config.put("url", url);
                
                Object usernameObj = datasource.get("username");
                // A missing username or password becomes an empty string, which keeps all three
                // keys present together.
                config.put("username", usernameObj != null ? usernameObj.toString().trim() : "");
                
                Object passwordObj = datasource.get("password");
                config.put("password", passwordObj != null ? passwordObj.toString().trim() : "");
            }
        }
    }
}

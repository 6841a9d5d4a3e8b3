/*
 * Works out a base package for generated code by trying four sources in turn and keeping the first
 * that yields one. The sources are a Java file under src/main/java that contains the
 * SpringBootApplication annotation text, the last quoted name inside a MapperScan annotation with
 * a layer suffix stripped, jallavo.generate keys in application.properties or application.yml, and
 * the shallowest Java file found breadth-first. Each source catches its own errors and returns
 * null, so the next one runs. Only the configuration source can set a module name.
 */
package cn.jallavo.generator.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * 项目包路径和模块名称检测工具类
 * 
 * <p>从配置文件或项目结构中自动检测项目的包路径和模块名称，用于生成代码时的包路径配置。</p>
 * 
 * <p>检测优先级：</p>
 * <ol>
 *   <li>从 @SpringBootApplication 注解所在的主类检测</li>
 *   <li>从 @MapperScan 注解所在的配置类检测</li>
 *   <li>从 application.properties/yml 中读取</li>
 *   <li>从第一个找到的 Java 文件的 package 声明检测</li>
 * </ol>
 */
public class PackageDetector {
    
    /**
     * 包路径和模块名称信息
     */
    public static class PackageInfo {
        /**
         * Both fields are set only by the constructor and either may be null; a null package name
         * means no source produced a result.
         */
        private String packageName;
        private String moduleName;
        
        public PackageInfo(String packageName, String moduleName) {
            this.packageName = packageName;
            this.moduleName = moduleName;
        }
        
        public String getPackageName() {
            return packageName;
        }
        
        public String getModuleName() {
            return moduleName;
        }
    }
    
    /**
     * 获取当前类的文件名（通过类名推断）
     * 
     * @return 当前类的文件名，如 "PackageDetector.java"
     */
    private static String getSelfFileName() {
        // Any file in the scanned tree with this simple name is skipped by the annotation scans,
        // whatever package it sits in, because the exclusion compares simple names only.
        return PackageDetector.class.getSimpleName() + ".java";
    }
    
    /**
     * 检测项目包路径和模块名称
     * 
     * @param projectBasedir 项目根目录
     * @return 包路径和模块名称信息，如果无法检测则两者均为 null
     */
    public static PackageInfo detectPackageInfo(String projectBasedir) {
        // moduleName is never assigned in this method, so every result built here from an
        // annotation or Java-file scan carries a null module name.
        String packageName = null;
        String moduleName = null;
        
        // 优先从 @SpringBootApplication 注解中检测
        packageName = detectFromSpringBootApplication(projectBasedir);
        // A non-null package ends detection here, so MapperScan classes and configuration keys are
        // not consulted once a SpringBootApplication class with a package line is found.
        if (packageName != null) {
            return new PackageInfo(packageName, moduleName);
        }
        
        // 其次从 @MapperScan 注解中检测
        packageName = detectFromMapperScan(projectBasedir);
        if (packageName != null) {
            return new PackageInfo(packageName, moduleName);
        }
        
        // 从配置文件中读取
        PackageInfo info = detectFromApplicationConfig(projectBasedir);
        // This source returns a complete PackageInfo, including any module name, or null when
        // neither configuration file held a non-blank package key.
        if (info != null) {
            return info;
        }
        
        // 如果都没找到，尝试从第一个找到的 Java 文件的 package 声明检测
        packageName = detectFromFirstJavaFile(projectBasedir);
        if (packageName != null) {
            return new PackageInfo(packageName, moduleName);
        }
        
        // Returned instead of null so callers can always use the getters; both values are null.
        return new PackageInfo(null, null);
    }
    
    /**
     * 从 @SpringBootApplication 注解所在的主类检测包路径
     */
    private static String detectFromSpringBootApplication(String projectBasedir) {
        // Any exception, including a failed file read, abandons the whole scan and returns null
        // rather than moving on to the remaining files.
        try {
            // 查找主类（带有 @SpringBootApplication 注解的类）
            String javaDir = projectBasedir + "/src/main/java";
            if (!FileUtil.exists(javaDir)) {
                return null;
            }
            
            List<String> excludeFileNames = new java.util.ArrayList<>();
            excludeFileNames.add(getSelfFileName()); // 排除自己
            
            // Files come back in directory listing order, which File.listFiles does not sort, so
            // when several files carry the annotation the one chosen depends on that order.
            List<File> javaFiles = findJavaFiles(new File(javaDir), excludeFileNames);
            for (File javaFile : javaFiles) {
                // The annotation test is a plain substring check, so the text inside a comment or
                // string literal also counts.
                String content = FileUtil.readFile(javaFile.getAbsolutePath());
                
                // 检查是否有 @SpringBootApplication 注解
                if (content.contains("@SpringBootApplication")) {
                    // 提取 package 声明
                    Pattern packagePattern = Pattern.compile("^package\\s+([\\w.]+);", Pattern.MULTILINE);
                    Matcher matcher = packagePattern.matcher(content);
                    // The pattern needs "package" at a line start and a dotted name followed
                    // directly by a semicolon. A file with the annotation text but no such line is
                    // passed over, and the loop goes on to the next file.
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }
        return null;
    }
    
    /**
     * 从 @MapperScan 注解所在的配置类检测包路径
     */
    private static String detectFromMapperScan(String projectBasedir) {
        // Uses the same error rule as the SpringBootApplication scan: any exception ends this
        // source with null.
        try {
            String javaDir = projectBasedir + "/src/main/java";
            if (!FileUtil.exists(javaDir)) {
                return null;
            }
            
            List<String> excludeFileNames = new java.util.ArrayList<>();
            excludeFileNames.add(getSelfFileName()); // 排除自己
            
            List<File> javaFiles = findJavaFiles(new File(javaDir), excludeFileNames);
            for (File javaFile : javaFiles) {
                String content = FileUtil.readFile(javaFile.getAbsolutePath());
                
                // 检查是否有 @MapperScan 注解
                if (content.contains("@MapperScan")) {
                    // 提取 MapperScan 中的包路径
                    Pattern mapperScanPattern = Pattern.compile("@MapperScan\\([^)]*[\"']([\\w.]+)[\"']", Pattern.DOTALL);
                    // The greedy [^)]* runs to the first closing parenthesis and then backtracks,
                    // so the last quoted name before that parenthesis is captured. Example:
                    // MapperScan({"a.mapper","b.mapper"}) yields b.mapper, and
                    // MapperScan("com.demo.mapper") yields com.demo.mapper.
                    Matcher matcher = mapperScanPattern.matcher(content);
                    if (matcher.find()) {
                        // Example: com.demo.mapper becomes com.demo through extractBasePackage; a
                        // name without a listed suffix is returned unchanged.
                        String mapperPackage = matcher.group(1);
                        // 如果是 *.mapper，提取父包路径
                        return extractBasePackage(mapperPackage);
                    }
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }
        return null;
    }
    
    /**
     * 从 application.properties/yml 中读取包路径和模块名称
     */
    private static PackageInfo detectFromApplicationConfig(String projectBasedir) {
        // Errors anywhere, including a YAML parse failure or a non-string value hitting a cast,
        // make this source return null, so detection falls through to the Java-file scan.
        try {
            String resourcesDir = projectBasedir + "/src/main/resources";
            if (!FileUtil.exists(resourcesDir)) {
                return null;
            }
            
            // 尝试从 application.properties 读取
            String propertiesFile = resourcesDir + "/application.properties";
            // A properties file with an absent or blank package key does not end the search;
            // application.yml is still tried afterwards.
            if (FileUtil.exists(propertiesFile)) {
                Properties properties = new Properties();
                try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                    properties.load(fis);
                }
                
                // 读取自定义配置
                String packageName = properties.getProperty("jallavo.generate.package");
                String moduleName = properties.getProperty("jallavo.generate.module.name");
                
                if (packageName != null && !packageName.trim().isEmpty()) {
                    // Both values are trimmed; the module name stays null when its key is absent.
                    return new PackageInfo(packageName.trim(), moduleName != null ? moduleName.trim() : null);
                }
            }
            
            // 尝试从 application.yml 读取
            String ymlFile = resourcesDir + "/application.yml";
            if (FileUtil.exists(ymlFile)) {
                Yaml yaml = new Yaml();
                try (FileInputStream fis = new FileInputStream(ymlFile)) {
                    // yaml.load returns null for an empty document, which the next check guards
                    // against.
                    Map<String, Object> data = yaml.load(fis);
                    if (data != null) {
                        // 支持嵌套的 yaml 结构
                        @SuppressWarnings("unchecked")
                        Map<String, Object> jallavo = (Map<String, Object>) getNestedValue(data, "jallavo");
                        if (jallavo != null) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> generate = (Map<String, Object>) jallavo.get("generate");
                            if (generate != null) {
                                String packageName = (String) generate.get("package");
                                // The module name is looked up under the single key module.name
                                // inside the generate mapping.
                                String moduleName = (String) generate.get("module.name");
                                
                                if (packageName != null && !packageName.trim().isEmpty()) {
                                    return new PackageInfo(packageName.trim(), moduleName != null ? moduleName.trim() : null);
                                }
                            }
                        }
                    }
                }
            }
            
            // Reached when neither file exists or neither gives a non-blank package.
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 从第一个找到的 Java 文件的 package 声明检测包路径
     * 
     * <p>从 src/main/java 目录开始，逐级查找，找到的第一个 .java 文件即使用它来检测包路径。</p>
     */
    private static String detectFromFirstJavaFile(String projectBasedir) {
        try {
            String javaDir = projectBasedir + "/src/main/java";
            if (!FileUtil.exists(javaDir)) {
                return null;
            }
            
            // 使用层级遍历找到第一个 Java 文件
            File firstJavaFile = findFirstJavaFileByLevel(new File(javaDir));
            if (firstJavaFile == null) {
                return null;
            }
            
            // 读取并提取 package 声明
            String content = FileUtil.readFile(firstJavaFile.getAbsolutePath());
            // If the chosen file has no matching package line, detection ends with null; no other
            // file is tried.
            Pattern packagePattern = Pattern.compile("^package\\s+([\\w.]+);", Pattern.MULTILINE);
            Matcher matcher = packagePattern.matcher(content);
            
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            // 忽略错误
        }
        return null;
    }
    
    /**
     * 按层级遍历查找第一个 Java 文件
     */
    private static File findFirstJavaFileByLevel(File dir) {
        // Guards the walk so a missing root or a plain file yields null instead of entering the
        // queue.
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        
        java.util.Queue<File> queue = new java.util.LinkedList<>();
        queue.offer(dir);
        
        // Directories are visited level by level through a FIFO queue. Within one directory a Java
        // file returns at once, even if it is listed after subdirectories, because children are
        // queued only after all entries of the directory are checked.
        while (!queue.isEmpty()) {
            File current = queue.poll();
            // listFiles returns null on an I/O error; such a directory is skipped and the queue
            // continues.
            File[] files = current.listFiles();
            
            if (files != null) {
                // 收集当前层级的子目录
                java.util.List<File> subDirs = new java.util.ArrayList<>();
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".java")) {
                        // 找到任何一个 Java 文件直接返回，不区分是否是类的包
                        return file;
                    }
                    if (file.isDirectory()) {
                        subDirs.add(file);
                    }
                }
                // 如果当前层级没有找到合适的文件，继续遍历子目录
                for (File subDir : subDirs) {
                    queue.offer(subDir);
                }
            }
        }
        
        // Reached only when no Java file exists anywhere under the root.
        return null;
    }
    
    /**
     * 从 mapper 包路径中提取基础包路径
     */
    private static String extractBasePackage(String packageName) {
        if (packageName == null) {
            return null;
        }
        
        // 常见的子包后缀
        String[] suffixes = {".mapper", ".dao", ".repository", ".service", ".controller", ".entity"};
        for (String suffix : suffixes) {
            if (packageName.endsWith(suffix)) {
                return packageName.substring(0, packageName.length() - suffix.length());
            }
        }
        
        return packageName;
    }
    
    /**
     * 查找项目中的 Java 文件（不排除任何文件）
     */
    private static List<File> findJavaFiles(File dir) {
        return findJavaFiles(dir, new java.util.ArrayList<>());
    }
    
    /**
     * 查找项目中的 Java 文件（排除指定的文件名）
     */
    private static List<File> findJavaFiles(File dir, List<String> excludeFileNames) {
        List<File> javaFiles = new java.util.ArrayList<>();
        
        // Returns an empty list, never null, for a missing path or a plain file.
        if (!dir.exists() || !dir.isDirectory()) {
            return javaFiles;
        }
        
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursion depth follows directory nesting. The same exclusion list is passed
                    // down, so every level drops matching simple names.
                    javaFiles.addAll(findJavaFiles(file, excludeFileNames));
                } else if (file.getName().endsWith(".java") && !excludeFileNames.contains(file.getName())) {
                    javaFiles.add(file);
                }
            }
        }
        
        return javaFiles;
    }
    
    /**
     * 从嵌套的 Map 中获取值
     * 例如：getNestedValue(data, "jallavo.generate.package")
     */
    @SuppressWarnings("unchecked")
    private static Object getNestedValue(Map<String, Object> map, String key) {
        // The key is split at its first dot only, so a.b.c looks up a and then resolves b.c
        // recursively; a missing or non-map intermediate value yields null.
        if (key.contains(".")) {
            String[] parts = key.split("\\.", 2);
            Object value = map.get(parts[0]);
            if (value instanceof Map) {
                return getNestedValue((Map<String, Object>) value, parts[1]);
            }
            return null;
        }
        // A key without a dot is a direct lookup and may return a value of any type, or null.
        return map.get(key);
    }
}

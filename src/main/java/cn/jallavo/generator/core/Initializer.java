/*
 * Sets up a .jallavo folder under a project root with template and output subfolders, a
 * jallavo.properties file and template files. The root comes from an explicit path, from a class's
 * code location by climbing to the nearest pom.xml (preferring the matching submodule of a
 * multi-module parent), or from the project.basedir or user.dir system properties. The properties
 * file is written only when absent, filled from PackageDetector and SpringBootConfigUtil with
 * fallback values. Templates are copied from classpath resources, from a framework subfolder when
 * FrameworkDetector names one, and existing template files are never overwritten.
 * ensureInitialized runs init only when the properties file is missing.
 */
package cn.jallavo.generator.core;

import cn.jallavo.generator.util.FileUtil;
import cn.jallavo.generator.util.FrameworkDetector;
import cn.jallavo.generator.util.PackageDetector;
import cn.jallavo.generator.util.PropertiesUtil;
import cn.jallavo.generator.util.SpringBootConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares the .jallavo working area under a project root: template and output folders, a properties
 * file and the template files.
 */
public class Initializer {

    public static void init() throws IOException {
        String projectBasedir = null;
        // Passing null makes init(String) fall back to getProjectBasedir.
        init(projectBasedir);
    }

    public static void init(Class<?> clazz) throws IOException {
        String projectBasedir = getProjectBasedirFromClass(clazz);
        init(projectBasedir);
    }

    /**
     * A null or blank path uses getProjectBasedir. Any other path is trimmed, resolved against
     * user.dir when relative, and must exist as a directory, or an IOException is thrown before
     * anything is created.
     */
    public static void init(String projectBasedir) throws IOException {
        if (projectBasedir == null || projectBasedir.trim().isEmpty()) {
            projectBasedir = getProjectBasedir();
        } else {
            // Normalizing first turns backslashes into slashes, so "proj\app\" becomes "proj/app"
            // before the absolute check.
            projectBasedir = normalizePath(projectBasedir.trim());
            File dir = new File(projectBasedir);
            if (!dir.isAbsolute()) {
                String currentDir = System.getProperty("user.dir");
                if (currentDir != null && !currentDir.isEmpty()) {
                    dir = new File(currentDir, projectBasedir);
                    projectBasedir = dir.getAbsolutePath();
                }
            }
            dir = new File(projectBasedir);
            if (!dir.exists()) {
                throw new IOException("指定的项目根目录不存在: " + projectBasedir);
            }
            if (!dir.isDirectory()) {
                throw new IOException("指定的路径不是目录: " + projectBasedir);
            }
            // Normalized again because getAbsolutePath can return platform separators, while the
            // folders below are built by joining with "/".
            projectBasedir = normalizePath(projectBasedir);
        }
        
        String jallavoHome = projectBasedir + "/.jallavo";
        FileUtil.createDirIfNotExists(jallavoHome);
        String templateDir = jallavoHome + "/template";
        FileUtil.createDirIfNotExists(templateDir);
        String outputDir = jallavoHome + "/output";
        FileUtil.createDirIfNotExists(outputDir);

        String configFile = jallavoHome + "/jallavo.properties";
        // An existing properties file is kept untouched, so edits to it survive running init
        // again.
        if (!FileUtil.exists(configFile)) {
            createPropertiesFile(configFile, projectBasedir, jallavoHome);
        }

        FrameworkDetector.FrameworkType frameworkType = FrameworkDetector.detectFramework(projectBasedir);
        String templateSubDir = FrameworkDetector.getTemplateDir(frameworkType);
        
        // Framework templates come from the resource folder "template/<subDir>/", default ones
        // straight from "template/"; both land flat in templateDir.
        if (templateSubDir != null && !templateSubDir.isEmpty()) {
            copyTemplates(templateDir, templateSubDir + "/");
            System.out.println("[提示] 检测到框架: " + frameworkType + "，已复制对应模版到 " + templateSubDir + " 目录");
        } else {
            copyDefaultTemplates(templateDir);
            System.out.println("[提示] 未检测到特定框架，使用默认模版");
        }
    }
    
    /**
     * Turns the class's code-source location into a file path, then walks up parent directories
     * until one holds pom.xml. For example, classes at /w/shop/order/target/classes climb to
     * /w/shop/order when that folder has a pom. If the first pom found lists modules, the module
     * containing the class location wins; if none matches, that pom's folder is returned. Other
     * exceptions, such as a null code source, are wrapped in IOException, while IOExceptions pass
     * through unchanged.
     */
    public static String getProjectBasedirFromClass(Class<?> clazz) throws IOException {
        try {
            URL classLocation = clazz.getProtectionDomain().getCodeSource().getLocation();
            if (classLocation == null) {
                throw new IOException("无法获取Class的类路径: " + clazz.getName());
            }
            
            String classPath = classLocation.getPath();
            try {
                // Decoding turns escapes such as "%20" back into spaces so the File path matches
                // the folder on disk.
                classPath = URLDecoder.decode(classPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // keep the undecoded path
            }
            if (classPath.startsWith("file:")) {
                classPath = classPath.substring(5);
            }
            // strip the leading slash of Windows paths like "/C:/..."
            if (classPath.startsWith("/") && classPath.length() > 3 && classPath.charAt(2) == ':') {
                classPath = classPath.substring(1);
            }
            
            File classFile = new File(classPath);
            
            // A jar or any plain file is replaced by its folder, so the search starts at the
            // directory holding it; a classes directory is used as is.
            if (classPath.endsWith(".jar")) {
                classFile = classFile.getParentFile();
            } else if (classFile.isFile()) {
                classFile = classFile.getParentFile();
            }
            
            File searchDir = classFile;
            while (searchDir != null) {
                File pomFile = new File(searchDir, "pom.xml");
                if (pomFile.exists()) {
                    // The parent test is a plain text search, so any pom containing "<module>" or
                    // "<modules>" counts.
                    if (isParentProject(pomFile.getAbsolutePath())) {
                        String subModuleDir = findSubModuleDir(searchDir, classFile.getAbsolutePath());
                        if (subModuleDir != null) {
                            return normalizePath(subModuleDir);
                        }
                    }
                    return normalizePath(searchDir.getAbsolutePath());
                }
                searchDir = searchDir.getParentFile();
            }
            
            throw new IOException("无法从Class " + clazz.getName() + " 的类路径找到项目根目录（未找到pom.xml）");
            
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("获取Class所在的项目根目录失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * A pom that cannot be read counts as not a parent, so the caller uses its folder directly.
     */
    private static boolean isParentProject(String pomPath) {
        try {
            String content = FileUtil.readFile(pomPath);
            return content.contains("<modules>") || content.contains("<module>");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Resolves each <module> entry of the parent pom, matched case-insensitively with whitespace
     * trimmed, against the parent folder. It returns the first module with its own pom.xml whose
     * path equals currentPath or is its prefix at a "/" boundary. With parent /p and module "api",
     * /p/api/target/classes gives /p/api, while /p/api2/x does not match. No match or any
     * exception gives null.
     */
    private static String findSubModuleDir(File parentProjectDir, String currentPath) {
        try {
            File parentPomFile = new File(parentProjectDir, "pom.xml");
            String pomContent = FileUtil.readFile(parentPomFile.getAbsolutePath());
            Pattern pattern = Pattern.compile(
                    "<module>\\s*([^<]+)\\s*</module>", 
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(pomContent);
            
            String normalizedCurrentPath = normalizePath(currentPath);
            
            while (matcher.find()) {
                String moduleName = matcher.group(1).trim();
                File moduleDir = new File(parentProjectDir, moduleName);
                String normalizedModulePath = normalizePath(moduleDir.getAbsolutePath());
                
                if (normalizedCurrentPath.startsWith(normalizedModulePath + "/") || 
                    normalizedCurrentPath.equals(normalizedModulePath)) {
                    File modulePomFile = new File(moduleDir, "pom.xml");
                    if (modulePomFile.exists()) {
                        return normalizedModulePath;
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only checks for jallavo.properties, so a project with the file but missing template files is
     * not re-initialized.
     */
    public static void ensureInitialized(Class<?> clazz) {
        try {
            String projectBasedir;
            // A null class falls back to system-property detection, the same root init() would
            // use.
            if (clazz != null) {
                projectBasedir = getProjectBasedirFromClass(clazz);
            } else {
                projectBasedir = getProjectBasedir();
            }
            
            String jallavoHome = projectBasedir + "/.jallavo";
            String configFile = jallavoHome + "/jallavo.properties";
            if (!FileUtil.exists(configFile)) {
                if (clazz != null) {
                    init(clazz);
                } else {
                    init();
                }
                System.out.println("[提示] 检测到未初始化，已自动执行初始化");
            }
        } catch (IOException e) {
            // Wrapped as unchecked so callers need no throws clause.
            throw new RuntimeException("自动初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 自动检测项目根目录
     * 优先查找 system property 中的 project.basedir，否则使用 user.dir
     */
    private static String getProjectBasedir() {
        String basedir = System.getProperty("project.basedir");
        if (basedir != null && !basedir.isEmpty()) {
            return basedir;
        }
        
        String userDir = System.getProperty("user.dir");
        if (userDir != null && !userDir.isEmpty()) {
            return userDir;
        }
        
        // With both properties empty, an empty File resolves to the process working directory.
        return new File("").getAbsolutePath();
    }
    
    /**
     * Replaces backslashes with "/" and strips trailing slashes but keeps a lone "/"; "C:\data\"
     * becomes "C:/data".
     */
    private static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        path = path.replace("\\", "/");
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * jallavo.home gets a literal path, while the other entries hold ${...} placeholders that are
     * written unexpanded. The package falls back to "cn.jallavo" and the module name to an empty
     * string when detection finds nothing.
     */
    private static void createPropertiesFile(String configFile, String projectBasedir, String jallavoHome) throws IOException {
        Properties properties = new Properties();
        
        String normalizedJallavoHome = normalizePath(jallavoHome);
        properties.setProperty("jallavo.home", normalizedJallavoHome);
        properties.setProperty("jallavo.template.dir", "${jallavo.home}/template");
        properties.setProperty("jallavo.output.dir", "${jallavo.home}/output");
        
        properties.setProperty("jallavo.template.file.suffix", ".btl");
        
        PackageDetector.PackageInfo packageInfo = PackageDetector.detectPackageInfo(projectBasedir);
        String detectedPackageName = packageInfo != null ? packageInfo.getPackageName() : null;
        String detectedModuleName = packageInfo != null ? packageInfo.getModuleName() : null;
        
        if (detectedPackageName != null && !detectedPackageName.trim().isEmpty()) {
            properties.setProperty("jallavo.generate.package", detectedPackageName.trim());
        } else {
            properties.setProperty("jallavo.generate.package", "cn.jallavo");
        }
        
        if (detectedModuleName != null && !detectedModuleName.trim().isEmpty()) {
            properties.setProperty("jallavo.generate.module.name", detectedModuleName.trim());
        } else {
            properties.setProperty("jallavo.generate.module.name", "");
        }
        
        // With module "order" the entity package becomes
        // "${jallavo.generate.package}.order.entity"; with no module the segment is dropped,
        // giving "${jallavo.generate.package}.entity". The mapper XML package uses "mapper" as its
        // base instead of the package.
        String moduleSuffix = properties.getProperty("jallavo.generate.module.name").isEmpty() ? "" : ".${jallavo.generate.module.name}";
        String packageNamePlaceholder = "${jallavo.generate.package}";
        properties.setProperty("jallavo.generate.entity.package", packageNamePlaceholder + moduleSuffix + ".entity");
        properties.setProperty("jallavo.generate.entity.output", "${jallavo.output.dir}/src/main/java");
        properties.setProperty("jallavo.generate.mapper.package", packageNamePlaceholder + moduleSuffix + ".mapper");
        properties.setProperty("jallavo.generate.mapper.output", "${jallavo.output.dir}/src/main/java");
        properties.setProperty("jallavo.generate.mapperXml.package", "mapper" + moduleSuffix);
        properties.setProperty("jallavo.generate.mapperXml.output", "${jallavo.output.dir}/src/main/resources");
        properties.setProperty("jallavo.generate.service.package", packageNamePlaceholder + moduleSuffix + ".service");
        properties.setProperty("jallavo.generate.service.output", "${jallavo.output.dir}/src/main/java");
        properties.setProperty("jallavo.generate.serviceImpl.package", packageNamePlaceholder + moduleSuffix + ".service.impl");
        properties.setProperty("jallavo.generate.serviceImpl.output", "${jallavo.output.dir}/src/main/java");
        properties.setProperty("jallavo.generate.controller.package", packageNamePlaceholder + moduleSuffix + ".controller");
        properties.setProperty("jallavo.generate.controller.output", "${jallavo.output.dir}/src/main/java");

        // Each of url, username and password falls back on its own, so a partial Spring Boot
        // config mixes detected and default values.
        Map<String, String> dbConfig = SpringBootConfigUtil.getDatabaseConfig(projectBasedir);
        String dbUrl = dbConfig.getOrDefault("url", "jdbc:mysql://127.0.0.1:3306/jallavo");
        String dbUsername = dbConfig.getOrDefault("username", "root");
        String dbPassword = dbConfig.getOrDefault("password", "");
        
        properties.setProperty("jallavo.database.url", dbUrl);
        properties.setProperty("jallavo.database.username", dbUsername);
        properties.setProperty("jallavo.database.password", dbPassword);

        // Fixes the order in which PropertiesUtil.save writes entries, since Properties, a
        // Hashtable, keeps no order.
        String[] keyOrder = {
            "jallavo.home",
            "jallavo.template.dir",
            "jallavo.output.dir",
            "jallavo.template.file.suffix",
            "jallavo.generate.package",
            "jallavo.generate.module.name",
            "jallavo.generate.entity.package",
            "jallavo.generate.entity.output",
            "jallavo.generate.mapper.package",
            "jallavo.generate.mapper.output",
            "jallavo.generate.mapperXml.package",
            "jallavo.generate.mapperXml.output",
            "jallavo.generate.service.package",
            "jallavo.generate.service.output",
            "jallavo.generate.serviceImpl.package",
            "jallavo.generate.serviceImpl.output",
            "jallavo.generate.controller.package",
            "jallavo.generate.controller.output",
            "jallavo.database.url",
            "jallavo.database.username",
            "jallavo.database.password"
        };
        
        PropertiesUtil.save(properties, configFile, "loomc全局配置文件", keyOrder);
    }
    
    private static void copyDefaultTemplates(String templateDir) throws IOException {
        copyTemplates(templateDir, "");
    }
    
    /**
     * subDir must be empty or end with "/" because it is joined straight into the resource path,
     * so "a/" gives "template/a/entity.btl". Only missing targets are copied, and the first failed
     * copy stops the rest.
     */
    private static void copyTemplates(String templateDir, String subDir) throws IOException {
        String[] templates = {
            "entity.btl",
            "mapper.btl",
            "mapper.xml.btl",
            "service.btl",
            "serviceImpl.btl",
            "controller.btl",
            "database.btl"
        };
        
        for (String template : templates) {
            String targetPath = templateDir + "/" + template;
            if (!FileUtil.exists(targetPath)) {
                String resourcePath = "template/" + subDir + template;
                try {
                    FileUtil.copyResource(resourcePath, targetPath);
                } catch (Exception e) {
                    // No empty file is left behind, so a later init copies the template again.
                    throw new IOException("复制模版失败: " + resourcePath, e);
                }
            }
        }
    }
}

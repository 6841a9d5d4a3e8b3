/*
 * Holds the optional Controller settings that CodeGenerator reads: a non-null templateFile
 * replaces "controller.btl", a non-empty packageName replaces the computed package, and a
 * non-empty outputDir replaces the global output directory. The object, superClass included, is
 * bound to every template as "controllerConfig"; setters return this for chaining.
 */
package cn.jallavo.generator.config;

/**
 * Controller类配置
 */
public class ControllerConfig {
    
    /**
     * 父类（Class对象）
     */
    private Class<?> superClass;
    
    /**
     * 包名（可选，默认：controller）
     */
    private String packageName;
    
    /**
     * 输出目录（可选，默认使用全局输出目录）
     */
    private String outputDir;
    
    /**
     * 模板文件名（可选，默认：controller.btl）
     */
    private String templateFile;
    
    public Class<?> getSuperClass() {
        return superClass;
    }
    
    public ControllerConfig superClass(Class<?> superClass) {
        this.superClass = superClass;
        return this;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public ControllerConfig packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    public ControllerConfig outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }
    
    public String getTemplateFile() {
        return templateFile;
    }
    
    public ControllerConfig templateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }
}

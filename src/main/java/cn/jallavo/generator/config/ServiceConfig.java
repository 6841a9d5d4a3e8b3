package cn.jallavo.generator.config;

/**
 * Service类配置
 */
public class ServiceConfig {
    
    /**
     * 包名（可选，默认：service）
     */
    private String packageName;
    
    /**
     * 输出目录（可选，默认使用全局输出目录）
     */
    private String outputDir;
    
    /**
     * 模板文件名（可选，默认：service.btl）
     */
    private String templateFile;
    
    public String getPackageName() {
        return packageName;
    }
    
    /**
     * A non-blank value also sets the ServiceImpl package to this value plus ".impl". When blank,
     * the ServiceImpl package comes from the "jallavo.generate.serviceImpl.package" setting.
     */
    public ServiceConfig packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    /**
     * Used for the Service interface only. The ServiceImpl always writes under the global output
     * directory.
     */
    public ServiceConfig outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }
    
    public String getTemplateFile() {
        return templateFile;
    }
    
    /**
     * Also derives the ServiceImpl template by replacing ".btl" with "Impl.btl", e.g.
     * "service.btl" becomes "serviceImpl.btl".
     */
    public ServiceConfig templateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }
}

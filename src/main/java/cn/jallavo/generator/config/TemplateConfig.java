/*
 * Describes one extra template that CodeGenerator renders once per table after the standard files.
 * A null templateFile skips it; a non-null outputDir receives the file directly, otherwise it
 * lands under the global output directory in folders for packageName or the global package.
 */
package cn.jallavo.generator.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义模版配置
 */
public class TemplateConfig {
    
    /**
     * 包名（可选，默认使用全局包名）
     */
    private String packageName;
    
    /**
     * 输出目录（可选，默认使用全局输出目录）
     */
    private String outputDir;
    
    /**
     * 模板文件名
     */
    private String templateFile;
    
    /**
     * 额外参数（可选，用于传递给模版的额外参数）
     */
    private Map<String, Object> extraParams = new HashMap<>();
    
    public String getPackageName() {
        return packageName;
    }
    
    public TemplateConfig packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    public TemplateConfig outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }
    
    public String getTemplateFile() {
        return templateFile;
    }
    
    public TemplateConfig templateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }
    
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }
    
    /**
     * A null argument keeps the current map; any other map is stored as given, so later changes by
     * the caller show up at render time.
     */
    public TemplateConfig extraParams(Map<String, Object> extraParams) {
        if (extraParams != null) {
            this.extraParams = extraParams;
        }
        return this;
    }
}

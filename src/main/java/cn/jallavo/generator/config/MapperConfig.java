/*
 * Holds the Mapper settings that CodeGenerator reads and binds to every template as
 * "mapperConfig". templateFile drives both outputs: "myMapper.btl" serves the Java interface and
 * "myMapper.xml.btl" the XML, defaulting to "mapper.btl" and "mapper.xml.btl"; packageName and
 * outputDir affect only the interface.
 */
package cn.jallavo.generator.config;

/**
 * Mapper类配置
 */
public class MapperConfig {
    
    /**
     * 是否包含BaseResultMap（默认：false）
     */
    private Boolean isBaseResultMap = false;
    
    /**
     * 包名（可选，默认：mapper）
     */
    private String packageName;
    
    /**
     * 输出目录（可选，默认使用全局输出目录）
     */
    private String outputDir;
    
    /**
     * 模板文件名（可选，默认：mapper.btl）
     */
    private String templateFile;
    
    public Boolean getIsBaseResultMap() {
        return isBaseResultMap;
    }
    
    /**
     * The primitive parameter keeps this flag non-null, starting at false.
     */
    public MapperConfig baseResultMap(boolean isBaseResultMap) {
        this.isBaseResultMap = isBaseResultMap;
        return this;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public MapperConfig packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    public MapperConfig outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }
    
    public String getTemplateFile() {
        return templateFile;
    }
    
    public MapperConfig templateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }
}

/*
 * Builds a Markdown description of a database's tables from a GeneratorConfig. execute opens a
 * JDBC connection from the config's URL and credentials and takes the schema name from the URL. It
 * then reads each table's columns and primary key into TableInfo objects and renders them through
 * the database.btl Beetl template read from the template directory. The result is written to
 * database-doc.md in the output directory, and the connection is closed in a finally block even if
 * reading, rendering or writing fails. setGeneratorConfig must be called before execute.
 */
package cn.jallavo.generator.core;

import cn.jallavo.generator.config.GeneratorConfig;
import cn.jallavo.generator.model.ColumnInfo;
import cn.jallavo.generator.model.TableInfo;
import cn.jallavo.generator.util.FileUtil;
import cn.jallavo.generator.util.JdbcUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;

public class DatabaseDocGenerator {
    
    /**
     * Set through the fluent setter; execute rejects a null value with IllegalStateException
     * before any connection is opened.
     */
    private GeneratorConfig generatorConfig;
    
    /**
     * Private so instances come only from create(), which callers chain with setGeneratorConfig.
     */
    private DatabaseDocGenerator() {
    }
    
    public static DatabaseDocGenerator create() {
        return new DatabaseDocGenerator();
    }
    
    public DatabaseDocGenerator setGeneratorConfig(GeneratorConfig generatorConfig) {
        this.generatorConfig = generatorConfig;
        return this;
    }
    
    public void execute() throws SQLException, IOException {
        if (generatorConfig == null) {
            throw new IllegalStateException("GeneratorConfig不能为空");
        }
        
        Connection connection = JdbcUtil.getConnection(
                generatorConfig.getDatabaseUrl(),
                generatorConfig.getDatabaseUsername(),
                generatorConfig.getDatabasePassword()
        );
        
        try {
            // The schema name taken from the URL is used for every metadata lookup below and is
            // also bound into the template.
            String databaseName = JdbcUtil.extractDatabaseName(generatorConfig.getDatabaseUrl());
            List<String> tableNames = JdbcUtil.getTableNames(connection, databaseName);
            
            List<TableInfo> tables = new ArrayList<>();
            // Tables keep the order JdbcUtil.getTableNames returns, and the template receives them
            // in that order.
            for (String tableName : tableNames) {
                TableInfo tableInfo = getTableInfo(connection, databaseName, tableName);
                tables.add(tableInfo);
            }
            
            generateDocument(tables, databaseName);
            
        } finally {
            JdbcUtil.closeConnection(connection);
        }
    }
    
    /**
     * Marks each column as primary by an exact, case-sensitive String.equals against the single
     * name getPrimaryKey returns. Without a primary key every column is set to false, so isPrimary
     * is set on every column either way.
     */
    private TableInfo getTableInfo(Connection connection, String databaseName, String tableName) 
            throws SQLException {
        
        TableInfo tableInfo = new TableInfo();
        tableInfo.setTableName(tableName);
        
        List<ColumnInfo> columns = JdbcUtil.getColumnInfos(connection, databaseName, tableName);
        tableInfo.setColumns(columns);
        
        String primaryKey = JdbcUtil.getPrimaryKey(connection, databaseName, tableName);
        tableInfo.setPrimaryKey(primaryKey);
        
        if (primaryKey != null) {
            for (ColumnInfo column : columns) {
                column.setIsPrimary(primaryKey.equals(column.getColumnName()));
            }
        } else {
            for (ColumnInfo column : columns) {
                column.setIsPrimary(false);
            }
        }
        
        return tableInfo;
    }
    
    private void generateDocument(List<TableInfo> tables, String databaseName) throws IOException {
        Configuration cfg = Configuration.defaultConfiguration();
        StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
        GroupTemplate groupTemplate = new GroupTemplate(resourceLoader, cfg);
        
        String templateContent = loadTemplate("database.btl");
        // StringTemplateResourceLoader treats its key as the template text itself, so the file
        // content read from disk is passed in directly rather than a file name.
        Template template = groupTemplate.getTemplate(templateContent);
        
        template.binding("tables", tables);
        template.binding("databaseName", databaseName);
        
        String content = template.render();
        
        // The file name is fixed, so every run writes to the same path under the output directory.
        String outputPath = generatorConfig.getOutputDir() + "/database-doc.md";
        FileUtil.writeFile(outputPath, content);
    }
    
    private String loadTemplate(String templateName) throws IOException {
        String templatePath = generatorConfig.getTemplateDir() + "/" + templateName;
        return FileUtil.readFile(templatePath);
    }
}

/*
 * Wraps file reading, writing, existence checks, directory creation and classpath-resource
 * copying, with all text encoded as UTF-8. writeFile and copyResource both go through
 * createParentDir, so callers may pass a target whose folders do not exist yet.
 * replacePathVariables is a plain string substitution that does not touch the file system.
 */
package cn.jallavo.generator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具类（统一使用UTF-8）
 */
public class FileUtil {

    /**
     * 读取文件内容
     */
    public static String readFile(String filePath) throws IOException {
        // Bytes that are not valid UTF-8 are replaced by the replacement character rather than
        // causing an error.
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }

    /**
     * 写入文件内容（父目录不存在时自动创建）
     */
    public static void writeFile(String filePath, String content) throws IOException {
        createParentDir(filePath);
        // Files.write with no options creates the file or truncates an existing one, so earlier
        // content is lost.
        Files.write(Paths.get(filePath), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 判断文件或目录是否存在
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 判断是否为目录
     */
    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * 目录不存在时创建（含父目录）
     */
    public static void createDirIfNotExists(String dirPath) throws IOException {
        Files.createDirectories(Paths.get(dirPath));
    }

    private static void createParentDir(String filePath) throws IOException {
        // Resolving to an absolute path first gives a bare name such as out.txt the working
        // directory as its parent, instead of null.
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        if (parent != null) {
            createDirIfNotExists(parent.getPath());
        }
    }

    /**
     * 复制类路径资源到目标文件
     * @param resourcePath 类路径资源，如 template/entity.btl
     * @param targetPath 目标文件路径
     */
    public static void copyResource(String resourcePath, String targetPath) throws IOException {
        InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException("类路径资源不存在: " + resourcePath);
        }
        try (InputStream input = in) {
            createParentDir(targetPath);
            // REPLACE_EXISTING overwrites a file already at the target; without it Files.copy
            // would throw FileAlreadyExistsException.
            Files.copy(input, Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 替换路径中的 ${project.basedir} 和 ${jallavo.home} 变量
     */
    public static String replacePathVariables(String path, String projectBasedir, String jallavoHome) {
        if (path == null) {
            return null;
        }
        // Each placeholder is replaced at every occurrence; a null value leaves its placeholder in
        // the path unchanged.
        if (projectBasedir != null) {
            path = path.replace("${project.basedir}", projectBasedir);
        }
        if (jallavoHome != null) {
            path = path.replace("${jallavo.home}", jallavoHome);
        }
        return path;
    }
}

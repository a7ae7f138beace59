// Does the CIFS server's part for FileCenterDiskDriver: starts the root context in its own data folder,
// gets a work space token, and makes a session's calls on paths \token\nodeId\folder\file.
// Run: mvn -q test-compile exec:java   (not part of the war)
import com.alnerex.fileCenter.fs.jlan.FileCenterDiskDriver;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;

import java.io.IOException;

import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CifsExample {
    private static FileCenterDiskDriver driver;

    public static void main(String[] args) throws IOException {
        System.setProperty("data.dir", "./target/cifs-example");
        System.setProperty("enablePreview", "false");
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        NodeServiceImpl nodeService = (NodeServiceImpl) context.getBean("nodeService");
        driver = new FileCenterDiskDriver();
        Space space = nodeService.getWorkSpace("cifs-" + System.currentTimeMillis(), true);
        String root = "\\" + nodeService.getToken(space) + "\\" + space.getId();
        // Each driver call here passes null for the session and the tree connection, where a JLAN
        // server would hand the driver the client's SrvSession and TreeConnection for the share.
        driver.createDirectory(null, null, new FileOpenParams(root + "\\docs", NetworkFile.READWRITE));
        NetworkFile file = driver.createFile(null, null, new FileOpenParams(root + "\\docs\\notes.txt", NetworkFile.READWRITE));
        driver.writeFile(null, null, file, "written over CIFS".getBytes(), 0, 17, 0);
        driver.closeFile(null, null, file);
        driver.createFile(null, null, new FileOpenParams(root + "\\docs\\empty.dat", NetworkFile.READWRITE)).closeFile();
        search(root + "\\docs\\*");
        search(root + "\\docs\\*.txt");
        System.out.println("fileExists: " + driver.fileExists(null, null, root + "\\docs\\notes.txt"));
        System.out.println("getFileInformation size: " + driver.getFileInformation(null, null, root + "\\docs\\notes.txt").getSize());
        file = driver.openFile(null, null, new FileOpenParams(root + "\\docs\\notes.txt", NetworkFile.READONLY));
        byte[] buf = new byte[100];
        System.out.println("readFile: " + new String(buf, 0, driver.readFile(null, null, file, buf, 0, 100, 0)));
        driver.closeFile(null, null, file);
        driver.renameFile(null, null, root + "\\docs\\notes.txt", root + "\\docs\\renamed.txt");
        driver.createDirectory(null, null, new FileOpenParams(root + "\\archive", NetworkFile.READWRITE));
        driver.renameFile(null, null, root + "\\docs\\renamed.txt", root + "\\archive\\renamed.txt");
        search(root + "\\docs\\*");
        search(root + "\\archive\\*");
        driver.deleteFile(null, null, root + "\\archive\\renamed.txt");
        search(root + "\\archive\\*");
        root = "\\" + nodeService.getToken(space, false) + "\\" + space.getId();
        try {
            driver.createFile(null, null, new FileOpenParams(root + "\\docs\\refused.txt", NetworkFile.READWRITE));
        } catch (IOException e) {
            System.out.println("read-only token: " + e);
        }
        context.close();
    }

    private static void search(String path) throws IOException {
        SearchContext search = driver.startSearch(null, null, path, 0);
        System.out.println("startSearch " + path.substring(path.indexOf('\\', 1)) + ":");
        while (search.hasMoreFiles()) {
            FileInfo info = new FileInfo();
            search.nextFileInfo(info);
            System.out.println("  " + info.getFileName() + ", " + info.getSize() + " bytes");
        }
    }
}

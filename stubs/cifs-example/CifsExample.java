// Does the CIFS server's part for FileCenterDiskDriver and no more, since the JLAN server is not to be
// had here (stubs/jlan stands in for its classes). It starts the application's root context from its
// own configuration, in a data folder of its own and without preview requests, gets an access token
// for a work space as a calling system does, and makes the driver calls that a client session makes
// on paths of the form \token\nodeId\folder\file, printing what comes back.
// Run: mvn -q test-compile exec:java   (not part of the war)
import com.alnerex.fileCenter.fs.jlan.FileCenterDiskDriver;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.service.NodeService;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;

import java.io.IOException;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.alfresco.jlan.server.filesys.TreeConnection;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CifsExample {
    private static final SrvSession SESSION = new SrvSession();
    private static final TreeConnection TREE = new TreeConnection();

    public static void main(String[] args) throws IOException {
        System.setProperty("data.dir", System.getProperty("data.dir", "./target/cifs-example"));
        System.setProperty("enablePreview", "false");
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        try {
            NodeService nodeService = (NodeService) context.getBean("nodeService");
            Space space = nodeService.getWorkSpace("cifs-example-" + System.currentTimeMillis(), true);
            String root = "\\" + nodeService.getToken(space) + "\\" + space.getId();
            FileCenterDiskDriver driver = new FileCenterDiskDriver();
            System.out.println("work space " + space.getName() + ", share path " + root);

            driver.createDirectory(SESSION, TREE, params(root + "\\docs", NetworkFile.READWRITE));
            System.out.println("createDirectory \\docs: status " + driver.fileExists(SESSION, TREE, root + "\\docs"));
            NetworkFile file = driver.createFile(SESSION, TREE, params(root + "\\docs\\notes.txt", NetworkFile.READWRITE));
            byte[] text = "written through the CIFS driver".getBytes("UTF-8");
            driver.writeFile(SESSION, TREE, file, text, 0, text.length, 0);
            driver.closeFile(SESSION, TREE, file);
            driver.createFile(SESSION, TREE, params(root + "\\docs\\empty.dat", NetworkFile.READWRITE)).closeFile();
            search(driver, root + "\\docs\\*");
            search(driver, root + "\\docs\\*.txt");
            System.out.println("fileExists notes.txt: status " + driver.fileExists(SESSION, TREE, root + "\\docs\\notes.txt"));
            System.out.println("getFileInformation: " + driver.getFileInformation(SESSION, TREE, root + "\\docs\\notes.txt"));

            NetworkFile in = driver.openFile(SESSION, TREE, params(root + "\\docs\\notes.txt", NetworkFile.READONLY));
            byte[] buf = new byte[256];
            int n = driver.readFile(SESSION, TREE, in, buf, 0, buf.length, 0);
            driver.closeFile(SESSION, TREE, in);
            System.out.println("readFile: " + new String(buf, 0, n, "UTF-8"));

            driver.renameFile(SESSION, TREE, root + "\\docs\\notes.txt", root + "\\docs\\renamed.txt");
            search(driver, root + "\\docs\\*");
            driver.createDirectory(SESSION, TREE, params(root + "\\archive", NetworkFile.READWRITE));
            driver.renameFile(SESSION, TREE, root + "\\docs\\renamed.txt", root + "\\archive\\renamed.txt");
            search(driver, root + "\\archive\\*");
            driver.deleteFile(SESSION, TREE, root + "\\archive\\renamed.txt");
            System.out.println("deleteFile, fileExists: status " + driver.fileExists(SESSION, TREE, root + "\\archive\\renamed.txt"));

            String readOnly = "\\" + ((NodeServiceImpl) nodeService).getToken(space, false) + "\\" + space.getId();
            try {
                driver.createFile(SESSION, TREE, params(readOnly + "\\docs\\refused.txt", NetworkFile.READWRITE));
                System.out.println("read-only token: write accepted");
            } catch (IOException e) {
                System.out.println("read-only token: " + e);
            }
        } finally {
            context.close();
        }
    }

    private static FileOpenParams params(String path, int access) {
        return new FileOpenParams(path, access);
    }

    private static void search(FileCenterDiskDriver driver, String path) throws IOException {
        SearchContext search = driver.startSearch(SESSION, TREE, path, 0);
        System.out.println("startSearch " + path.substring(path.indexOf('\\', 1)) + ":");
        while (search.hasMoreFiles()) {
            FileInfo info = new FileInfo();
            search.nextFileInfo(info);
            System.out.println("  " + info);
        }
    }
}

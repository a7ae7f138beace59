/*
 * Boots the whole Spring web application once per test class and gives subclasses the node and
 * file services. It also provides helpers that send requests through the DispatcherServlet and
 * that create spaces and files. The start method must run before any helper, and stop tears
 * everything down in reverse order.
 */
package com.alnerex.fileCenter;

import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.service.impl.FileStoreServiceImpl;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;

import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/** Starts the application as web.xml joins it, on a new data folder. */
public abstract class AppTestSupport {
    /**
     * Shared statics that start fills in and that tests use directly.
     */
    protected static NodeServiceImpl nodeService;
    protected static FileStoreServiceImpl fileService;
    private static MockServletContext servletContext;
    private static ContextLoaderListener listener;
    private static DispatcherServlet servlet;

    @BeforeClass
    public static void start() throws Exception {
        // These are set as system properties before the context loads, so they are in place when
        // beans start. AppConfig.getProperty prefers a system property over the file value.
        System.setProperty("data.dir", Files.createTempDirectory("fc-test").toString());
        System.setProperty("enablePreview", "false");
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
        listener = new ContextLoaderListener();
        // The root context is built first, and the DispatcherServlet then finds it through the
        // servlet context as its parent.
        WebApplicationContext context = listener.initWebApplicationContext(servletContext);
        nodeService = (NodeServiceImpl) context.getBean("nodeService");
        fileService = (FileStoreServiceImpl) context.getBean("fileService");
        servlet = new DispatcherServlet();
        // The servlet name is the one Spring uses to find this servlet's own configuration.
        servlet.init(new MockServletConfig(servletContext, "fileCenter"));
    }

    @AfterClass
    public static void stop() {
        // The servlet is destroyed before the root context closes, and the temporary data
        // directory is deleted last.
        servlet.destroy();
        listener.closeWebApplicationContext(servletContext);
        FileUtils.deleteQuietly(new java.io.File(System.getProperty("data.dir")));
    }

    protected static MockHttpServletResponse call(MockHttpServletRequest request, Object... params) throws Exception {
        // params alternate name and value. Each value becomes text through String.valueOf, so null
        // becomes "null", and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
            request.addParameter((String) params[i], String.valueOf(params[i + 1]));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    protected static MockHttpServletResponse get(String path, Object... params) throws Exception {
        return call(new MockHttpServletRequest("GET", path), params);
    }

    protected static Integer space(String name) {
        // Creates the work space when it does not exist, and returns its id either way.
        return nodeService.getWorkSpace(name, true).getId();
    }

    protected static Integer personalSpace(String user) {
        PersonalSpace personal = new PersonalSpace();
        personal.setName(user);
        personal.setOwner(user);
        // Returns the id that the save assigns to the new personal space.
        return nodeService.save(personal).getId();
    }

    protected static File saveFile(Integer parentId, String name, String content) {
        File file = new File();
        file.setParentId(parentId);
        file.setName(name);
        // The content is given to the file service before the node itself is saved.
        fileService.save(file, content);
        return (File) nodeService.save(file);
    }

    protected static String read(Integer parentId, String path) {
        // Resolves the path under parentId and reads that file's content as a string.
        return fileService.toString((File) nodeService.getNode(parentId, path));
    }
}

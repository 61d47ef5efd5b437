package qhs.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

import app.connection.ResponseMessage;
import app.connection.ServerConfigLoader;
import qhs.codec.KeyValueSink;
import qhs.codec.Unloader;
import qhs.config.interfaces.Base;
import qhs.interfaces.LogFileWriter;
import qhs.sys.HeaderAnalyzer;
import qhs.sys.LogWriterFactoryImpl;
import qhs.sys.ResponseHeaderCreater;

/**
 * The conf/ directory shipped at the repository root, loaded the way the launcher loads it, with
 * a copy of the repository root as --ServerRoot.
 */
public class ShippedConfigTest {

  private static void copy(Path from, Path to) throws IOException {
    try(Stream<Path> s = Files.walk(from)) {
      for(Path p : (Iterable<Path>)s::iterator) {
        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void delete(Path p) throws IOException {
    try(Stream<Path> s = Files.walk(p)) {
      s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
    }
  }

  @Test
  public void shippedConfLoads() throws Throwable {
    Path root = Files.createTempDirectory("qhs-root");
    try {
      copy(new File("conf").toPath(), root.resolve("conf"));
      String serverRoot = root.toString() + File.separator;
      String configDir = serverRoot + "conf" + File.separator;
      ArrayList<String> messages = new ArrayList<String>();
      KeyValueSink sink = new KeyValueSink() {
        public void setProperty(String value, String title) { messages.add(value); }
        public void removeProperty(String value) { messages.add(value); }
      };
      Unloader tray = new Unloader() {
        public void unload(ClassLoader classLoader) {}
        public boolean isUnloaded() { return false; }
      };

      ServerConfigLoader loader = new ServerConfigLoader();
      Base base = new BaseImpl(serverRoot);
      assertTrue(messages.toString(), loader.loadConfig(configDir + "Base.xml", new LogWriterFactoryImpl(), sink, tray, base));
      assertEquals(0, loader.getCodeLocation());
      LogFileWriter lfw = loader.getLogFileWriter();
      assertNotNull(lfw);
      String log = new String(Files.readAllBytes(root.resolve("qhs.log")), StandardCharsets.UTF_8);
      assertTrue(log, log.contains("文档根目录：" + root.resolve("conf/www")));
      assertTrue(log, log.contains("绑定的端口：18443"));
      Base.ServerSocket s = base.getServerSockets()[0];
      assertEquals("127.0.0.1", s.address());
      assertFalse(s.isSSLServerSocket());
      assertTrue(new File(base.getDocumentRoot(), base.getDefaultPage()).isFile());

      ResponseHeaderCreater.setHeaderAnalyzer(new HeaderAnalyzer());
      URLPaths urlPaths = new URLPaths();
      assertTrue(loader.checkRule(lfw, sink, configDir + "URLPaths.xml", urlPaths));
      ResponseMessage m = new ResponseMessage();
      assertTrue(urlPaths.openEntry("/", m));

      MediaTypes mt = loader.loadMediaTypes(lfw, sink, configDir + "MediaTypes.xml");
      for(String ext : new String[] {"html", "css", "js", "png", "txt"}) {
        byte[] p = ("/a." + ext).getBytes(StandardCharsets.US_ASCII);
        assertTrue(ext, mt.copyMediaType(p, 0, p.length, new byte[200], 0) > 0);
      }
      Modules modules = loader.loadModules(lfw, sink, configDir + "Modules.xml");
      assertEquals(0, modules.resolvePaths(serverRoot).get().length);
      Objects objects = loader.loadObjects(lfw, sink, configDir + "Objects.xml");
      assertEquals(0, loader.loadGlobalObjectClasses(lfw, objects).length);
      assertEquals(0, loader.getCodeLocation());
      assertTrue(new FileCache(Files.readAllBytes(root.resolve("conf/FileCache.xml"))).getMemoryChunks().length > 0);
      assertTrue(messages.toString(), messages.isEmpty());
    } finally {
      delete(root);
    }
  }
}

package qhs.config;

import static org.junit.Assert.*;

import org.junit.Test;

import qhs.TestSupport;

public class ModulesTest {

  private static Modules parse(String body) throws Exception {
    return new Modules(TestSupport.config(body));
  }

  private static String error(String body) {
    return TestSupport.error(() -> parse(body));
  }

  @Test
  public void enabledAndMerge() throws Exception {
    // Entries for the same jar merge into one, and the repeated p.A is kept once. b.jar is
    // disabled, p.B with an empty Enabled value is left out, and ' TRUE ' is accepted after
    // trimming and ignoring case.
    Modules.ServiceModuleClasses[] m = parse(
        "<Modules JarFile='a.jar'><Class Name='p.A'/><Class Name='p.B' Enabled=''/></Modules>"
        + "<Modules JarFile='b.jar' Enabled='false'><Class Name='p.C'/></Modules>"
        + "<Modules JarFile='a.jar' Enabled=' TRUE '><Class Name='p.A'/><Class Name='p.D'/></Modules>").get();
    assertEquals(1, m.length);
    assertEquals("a.jar", m[0].getJarFilePath());
    assertArrayEquals(new String[] {"p.A", "p.D"}, m[0].getClassNames());
  }

  @Test
  public void badValues() {
    assertEquals("Modules元素的Enabled属性未说明true值或false值。", error("<Modules JarFile='a.jar' Enabled='yes'/>"));
    assertEquals("Modules元素的JarFile属性说明的jar文件无效。", error("<Modules JarFile='a.zip'><Class Name='A'/></Modules>"));
    assertEquals("Modules元素没有JarFile属性。", error("<Modules><Class Name='A'/></Modules>"));
    assertEquals("Class元素的Name属性说明的“a-b”类名无效。", error("<Modules JarFile='a.jar'><Class Name='a-b'/></Modules>"));
    // An unterminated element gives the generic XML error, not an element-specific one.
    assertEquals("无效XML数据。", error("<Modules"));
  }

  @Test
  public void checkFilesNamesMissingJar() throws Exception {
    // Parsing succeeds with a missing jar. Only checkFiles reports it, and the absolute path is
    // used as given.
    assertEquals("JarFile属性说明的“/nonexistent/x.jar”文件不存在。",
        TestSupport.error(parse("<Modules JarFile='/nonexistent/x.jar'><Class Name='A'/></Modules>")::checkFiles));
  }
}

package qhs.config;

import static org.junit.Assert.*;

import org.junit.Test;

import qhs.TestSupport;

public class ObjectsTest {

  private static Objects parse(String body) throws Exception {
    return new Objects(TestSupport.config(body));
  }

  private static String error(String body) {
    return TestSupport.error(() -> parse(body));
  }

  @Test
  public void threeKindsOfObjectClasses() throws Exception {
    // The disabled GlobalObject h is left out. Connection-specific classes keep their document
    // order, c and then d.
    Objects o = parse("<GlobalObject Id='g' Class='java.lang.StringBuilder'/>"
        + "<GlobalObject Id='h' Class='java.util.ArrayList' Enabled='false'/>"
        + "<ThreadSpecificObject Id='t' Class='java.util.ArrayList'/>"
        + "<ConnectionSpecificObject Id='c' Class='java.util.HashMap'/>"
        + "<ConnectionSpecificObject Id='d' Class='java.lang.Object'/>");
    Objects.GlobalObjectClass[] g = o.getGlobalObjectClasses();
    assertEquals(1, g.length);
    assertEquals(StringBuilder.class, g[0].cls);
    assertEquals("g", g[0].id);
    assertEquals(java.util.ArrayList.class, o.getThreadSpecificObjectClasses()[0].cls);
    Objects.ConnectionSpecificObjectClass[] c = o.getConnectionSpecificObjectClasses();
    assertEquals(2, c.length);
    assertEquals("d", c[1].id);
    // With no configuration, each kind of class array is empty.
    assertEquals(0, new Objects().getGlobalObjectClasses().length);
  }

  @Test
  public void badEntries() throws Exception {
    assertEquals("GlobalObject元素没有Id属性。", error("<GlobalObject Class='a.B'/>"));
    assertEquals("ThreadSpecificObject元素的Class属性说明的“a-B”类名无效。", error("<ThreadSpecificObject Id='x' Class='a-B'/>"));
    assertEquals("GlobalObject元素的Id属性说明的“x”id重复。", error("<GlobalObject Id='x' Class='a.B'/><GlobalObject Id='x' Class='a.C'/>"));
    // 类在获取时才加载。
    Objects o = parse("<GlobalObject Id='x' Class='no.such.Clazz'/><ThreadSpecificObject Id='r' Class='java.lang.Runtime'/>");
    assertEquals("不能加载“no.such.Clazz”类", TestSupport.error(o::getGlobalObjectClasses));
    assertEquals("“java.lang.Runtime”类没有公开的无参构造方法", TestSupport.error(o::getThreadSpecificObjectClasses));
  }
}

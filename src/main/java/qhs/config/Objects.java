package qhs.config;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.utils.Tool;

/**
 * 对象配置类（Objects.xml）：全局对象、线程特定对象、连接特定对象的类。
 *
 * 构造时只分析类名和id；get*ObjectClasses()才加载类，类必须是公开的，并且有公开的无参构造方法。
 */
public class Objects {


  /**
   * XML名字类。
   */
  public static class XMLNames {
    public static final String CONFIG = "Config"; // 根元素名称。
    public static final String GLOBAL_OBJECT = "GlobalObject"; // GlobalObject元素。
    public static final String THREAD_SPECIFIC_OBJECT = "ThreadSpecificObject"; // ThreadSpecificObject元素。
    public static final String CONNECTION_SPECIFIC_OBJECT = "ConnectionSpecificObject"; // ConnectionSpecificObject元素。
    public static final String CLASS = "Class"; // Class属性。
    public static final String ID = "Id"; // Id属性。
    public static final String ENABLED = "Enabled"; // Enabled属性。
  }


  /**
   * 全局对象类。
   */
  public static class GlobalObjectClass {
    public final Class cls;
    public final String id;
    public GlobalObjectClass(Class cls, String id) {
      this.cls = cls;
      this.id = id;
    }
  }


  /**
   * 线程特定对象类。
   */
  public static class ThreadSpecificObjectClass {
    public final Class cls;
    public final String id;
    public ThreadSpecificObjectClass(Class cls, String id) {
      this.cls = cls;
      this.id = id;
    }
  }


  /**
   * 连接特定对象类。
   */
  public static class ConnectionSpecificObjectClass {
    public final Class cls;
    public final String id;
    public ConnectionSpecificObjectClass(Class cls, String id) {
      this.cls = cls;
      this.id = id;
    }
  }


  // 各类对象的{类名, id}。
  private final String[][] globalObjects;
  private final String[][] threadSpecificObjects;
  private final String[][] connectionSpecificObjects;


  /**
   * 构造方法，没有任何对象类。
   */
  public Objects() {
    globalObjects = new String[0][];
    threadSpecificObjects = new String[0][];
    connectionSpecificObjects = new String[0][];
  }


  /**
   * 构造方法。
   *
   * @param xmlData 非null，非空。XML格式。
   *
   * 配置文件内容无效时抛出异常。
   *
   * @throws Exception
   */
  public Objects(byte[] xmlData) throws Exception {
    // The finally block frees the parsed document even when extraction throws, so a bad file does
    // not leave DOM children held.
    Document d = ConfigTool.parseConfigDocument(xmlData);
    try {
      Element root = d.getDocumentElement();
      // All three lists are extracted before the constructor returns. The first invalid element
      // throws and no object is built.
      globalObjects = extract(root, XMLNames.GLOBAL_OBJECT);
      threadSpecificObjects = extract(root, XMLNames.THREAD_SPECIFIC_OBJECT);
      connectionSpecificObjects = extract(root, XMLNames.CONNECTION_SPECIFIC_OBJECT);
    } finally {
      ConfigTool.freeChildren(d);
    }
  }


  //
  // 抽取某一种元素的{类名, id}。同一种元素的id不能重复。
  //
  private static String[][] extract(Element root, String elementName) throws Exception {
    // This matches descendants at any depth, in document order, and not only direct children of
    // the root.
    NodeList nl = root.getElementsByTagName(elementName);
    ArrayList<String[]> l = new ArrayList<String[]>();
    for(int i = 0; i < nl.getLength(); ++i) {
      Element e = (Element)nl.item(i);
      // Disabled elements are skipped before any check, so they may lack attributes or repeat an
      // id without error.
      if(!ConfigTool.isEnabled(e)) {
        continue;
      }
    // Class属性。
      if(e.getAttributeNode(XMLNames.CLASS) == null) {
        throw new Exception(elementName + "元素没有" + XMLNames.CLASS + "属性。");
      }
      // All whitespace is removed, not only the ends, so " a. B " becomes "a.B".
      String className = Tool.removeWhitespaces(e.getAttribute(XMLNames.CLASS));
      if(className.length() == 0) {
        throw new Exception(elementName + "元素的" + XMLNames.CLASS + "属性未说明类名。");
      }
      try {
        Modules.checkClassName(className);
      } catch(Exception ex) {
        throw new Exception(elementName + "元素的" + XMLNames.CLASS + "属性说明的“" + className + "”类名无效。");
      }
    // Id属性。
      if(e.getAttributeNode(XMLNames.ID) == null) {
        throw new Exception(elementName + "元素没有" + XMLNames.ID + "属性。");
      }
      String id = Tool.removeWhitespaces(e.getAttribute(XMLNames.ID));
      if(id.length() == 0) {
        throw new Exception(elementName + "元素的" + XMLNames.ID + "属性未说明id。");
      }
      // Ids are compared after whitespace removal, and only within one element kind. The same id
      // may appear under GlobalObject and ThreadSpecificObject.
      for(String[] x : l) {
        if(x[1].equals(id)) {
          throw new Exception(elementName + "元素的" + XMLNames.ID + "属性说明的“" + id + "”id重复。");
        }
      }
      l.add(new String[] {className, id});
    }
    // With no enabled elements this yields a zero-length array, never null.
    return l.toArray(new String[l.size()][]);
  }


  //
  // 加载类，并检查它能用公开的无参构造方法创建对象。
  //
  private static Class loadClass(String className) throws Exception {
    Class c;
    try {
      // Throwable is caught so linkage errors and failing static initializers also surface as an
      // Exception naming the class.
      c = Class.forName(className);
    } catch(Throwable e) {
      throw new Exception("不能加载“" + className + "”类");
    }
    if(!Modifier.isPublic(c.getModifiers()) || Modifier.isAbstract(c.getModifiers()) || c.isInterface()) {
      throw new Exception("“" + className + "”类不是公开的具体类");
    }
    try {
      // getConstructor() only finds public constructors, so a private or protected no-argument
      // constructor fails here.
      c.getConstructor();
    } catch(Throwable e) {
      throw new Exception("“" + className + "”类没有公开的无参构造方法");
    }
    return c;
  }


  /**
   * 获取全局对象类，不能加载某个类时抛出异常。
   */
  public GlobalObjectClass[] getGlobalObjectClasses() throws Exception {
    // Classes are loaded on every call. The first class that fails aborts the call and no partial
    // array is returned.
    GlobalObjectClass[] r = new GlobalObjectClass[globalObjects.length];
    for(int i = 0; i < r.length; ++i) {
      r[i] = new GlobalObjectClass(loadClass(globalObjects[i][0]), globalObjects[i][1]);
    }
    return r;
  }


  /**
   * 获取线程特定对象类，不能加载某个类时抛出异常。
   */
  public ThreadSpecificObjectClass[] getThreadSpecificObjectClasses() throws Exception {
    ThreadSpecificObjectClass[] r = new ThreadSpecificObjectClass[threadSpecificObjects.length];
    for(int i = 0; i < r.length; ++i) {
      r[i] = new ThreadSpecificObjectClass(loadClass(threadSpecificObjects[i][0]), threadSpecificObjects[i][1]);
    }
    return r;
  }


  /**
   * 获取连接特定对象类，不能加载某个类时抛出异常。
   */
  public ConnectionSpecificObjectClass[] getConnectionSpecificObjectClasses() throws Exception {
    ConnectionSpecificObjectClass[] r = new ConnectionSpecificObjectClass[connectionSpecificObjects.length];
    for(int i = 0; i < r.length; ++i) {
      r[i] = new ConnectionSpecificObjectClass(loadClass(connectionSpecificObjects[i][0]), connectionSpecificObjects[i][1]);
    }
    return r;
  }


}

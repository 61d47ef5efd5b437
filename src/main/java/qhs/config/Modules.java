/*
 * Reads service module settings from XML. Each enabled Modules element names a jar through its
 * JarFile attribute and lists class names in its enabled Class children. The constructor parses
 * the bytes, checks for a Config root and strips the DOM afterwards. extract validates every
 * entry, then merges entries with the same jar string into one and drops duplicate class names.
 * resolvePaths builds a new instance with jar paths resolved against a server root. checkFiles
 * tests paths as stored, so relative ones are checked against the working directory unless
 * resolvePaths was applied first.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.utils.Tool;

/**
 * 模块配置类。
 */
public class Modules {


  /**
   * Built by extract with one entry per distinct JarFile string, each with at least one class
   * name; resolvePaths copies it entry by entry without merging again.
   */
  private final ServiceModuleClasses[] serviceModuleClassesArray;


  private static void _ReadMe() {}


  /**
   * XML元素名称类。
   */
  public static class ElementNames {
    public static final String CONFIG = "Config"; // 根元素名称。
    public static final String MODULES = "Modules"; // Modules元素。
    public static final String CLASS = "Class"; // Class元素。
  }


  /**
   * XML属性名称类。
   */
  public static class AttrNames {
    public static final String JAR_FILE = "JarFile"; // JarFile属性。
    public static final String NAME = "Name"; // Name属性。
    public static final String ENABLED = "Enabled"; // Enabled属性。
  }


  /**
   * 模块类的信息项类。
   */
  public static class ServiceModuleClasses {
    private final String jarFilePath;
    private final String[] classNames;
    public ServiceModuleClasses(String jarFilePath, String[] classNames) {
      this.jarFilePath = jarFilePath;
      // Both this constructor and getClassNames clone the array, so no caller can change the
      // stored names through an array it holds.
      this.classNames = classNames.clone();
    }
    public String getJarFilePath() {
      return this.jarFilePath;
    }
    public String[] getClassNames() {
      return classNames.clone();
    }
  }


  //
  // 检查类名，protected修饰。
  //
  // 类名若不合法，或无效，抛出异常。
  //
  // 只允许英文字母大小写，数字字符，字符'_'，字符'$'，字符'.'。
  //
  // 注意类全名用'.'分隔。
  //
  protected static void checkClassName(String s) throws Exception {
    // Only the characters are checked, not their order, so "a..b" or "9x" pass while "a-b" fails
    // with "2".
    if(s.length() == 0) {
    // 类名为空。
      throw new Exception("1");
    }
    for(int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9')
      || c == '_' || c == '.' || c == '$') { // 类名正确字符。
      } else {
      // 类名无效。
        throw new Exception("2");
      }
    }
  }


  //
  // 构造方法。
  //
  public Modules() {
    serviceModuleClassesArray = new ServiceModuleClasses[0];
  }


  //
  // 抽取配置数据。
  //
  private ServiceModuleClasses[] extract(NodeList moduleNodes) throws Exception {
  // 定义ArrayList对象，以提供配置项。
    ArrayList<ServiceModuleClasses> moduleClassesList = new ArrayList<ServiceModuleClasses>();
  // 定义ArrayList对象，以提供信息项的classNames数组，以及合并模块类名时用。
    ArrayList<String> classNameList = new ArrayList<String>();
    // classNameList is reused: it gathers one Modules element's class names, is cleared after they
    // are copied out, and later serves as scratch space while merging.
    try {
    // 遍历Modules元素，每个Modules元素只代表jar文件名，以及模块的类名。
      for(int i = 0; i < moduleNodes.getLength(); ++i) {
      // 取得节点Modules节点。
        Element e = (Element)moduleNodes.item(i);
      // Enabled属性。
        Attr enabledAttr = e.getAttributeNode(AttrNames.ENABLED);
        // A missing Enabled attribute means the element is used, an empty value skips it, and
        // other text that is not true or false aborts the whole read.
        if(enabledAttr != null) {
          String enabledValue = enabledAttr.getValue();
          if(enabledValue.length() == 0) { // 值为空，视为false。
            continue;
          }
          boolean enabled = false;
          try {
            enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(enabledValue));
          } catch(Exception ex) {
            throw new Exception(ElementNames.MODULES + "元素的" + AttrNames.ENABLED + "属性未说明true值或false值。");
          }
          if(!enabled) { // 不启用。
            continue;
          }
        }
      // JarFile属性。
        Attr jarFileAttr = e.getAttributeNode(AttrNames.JAR_FILE);
        if(jarFileAttr == null) {
          throw new Exception(ElementNames.MODULES + "元素没有" + AttrNames.JAR_FILE + "属性。");
        }
        // The raw value is kept; only the emptiness test uses the stripped copy. A trailing space,
        // as in "a.jar ", therefore fails checkJarFileName and stays in the stored path otherwise.
        String jarFileValue = jarFileAttr.getValue();
      // jar文件名不能仅由空白字符组成。
        if(Tool.removeWhitespaces(jarFileValue).length() == 0) {
          throw new Exception(ElementNames.MODULES + "元素的" + AttrNames.JAR_FILE + "属性未说明jar文件。");
        }
        try {
          ConfigTool.checkJarFileName(jarFileValue);
        } catch(Exception ex) {
          throw new Exception(ElementNames.MODULES + "元素的" + AttrNames.JAR_FILE + "属性说明的jar文件无效。");
        }
      // 遍历当前的Modules元素下的Class元素，Class元素包含模块类的类名。
        NodeList classNodes = e.getElementsByTagName(ElementNames.CLASS);
        // Class elements are found at any depth below this Modules element, in document order.
        for(int j = 0; j < classNodes.getLength(); ++j) {
        // 取得当前的Class元素。
          Element ce = (Element)classNodes.item(j);
        // Enabled属性。
          Attr enabledAttr2 = ce.getAttributeNode(AttrNames.ENABLED);
          if(enabledAttr2 != null) {
            String enabledValue2 = enabledAttr2.getValue();
            if(enabledValue2.length() == 0) { // 值为空，视为false。
              continue;
            }
            boolean enabled = false;
            try {
              enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(enabledValue2));
            } catch(Exception ex) {
              throw new Exception(ElementNames.CLASS + "元素的" + AttrNames.ENABLED + "属性未说明true值或false值。");
            }
            if(!enabled) { // 不启用。
              continue;
            }
          }
        // Name属性， 模块类的名称。
          Attr nameAttr = ce.getAttributeNode(AttrNames.NAME);
          if(nameAttr == null) {
            throw new Exception(ElementNames.CLASS + "元素没有" + AttrNames.NAME + "属性。");
          }
          String nameValue = nameAttr.getValue();
          // The stripped name is what gets checked and stored, so the class list never holds the
          // attribute's raw text.
          nameValue = Tool.removeWhitespaces(nameValue);
          if(nameValue.length() == 0) {
            throw new Exception(ElementNames.CLASS + "元素的" + AttrNames.NAME + "属性未说明类名。");
          }
        // 检查名称。
          try {
            checkClassName(nameValue);
          } catch(Exception ex) {
            throw new Exception(ElementNames.CLASS + "元素的" + AttrNames.NAME + "属性说明的“" + nameValue + "”类名无效。");
          }
        // 将当前的类名添加到集合。
          classNameList.add(nameValue);
        }
        // A Modules element with no enabled Class children adds nothing, even though its JarFile
        // was already checked.
        if(0 < classNameList.size()) {
        // 将classNameList对象转换为数组。
          String[] classNames = new String[classNameList.size()];
          classNameList.toArray(classNames);
          classNameList.clear();
        // 创建Modules配置项，并添加到集合中。
          moduleClassesList.add(new ServiceModuleClasses(jarFileValue, classNames));
        }
      }
    // 此时，配置文件中各个模块的配置项已经创建完成。
    // 下面对配置项进行合并，相同jar文件的配置项合并成一项。
    {
    // 定义ArrayList对象。用于合并配置项。
      ArrayList<ServiceModuleClasses> mergedModuleClassesList = new ArrayList<ServiceModuleClasses>();
      try {
        if(0 < moduleClassesList.size()) { // 当配置项集合非空时。
        // 将模块配置项集合的第1个元素创建配置项对象复制添加到mergedModuleClassesList集合的第1个元素中。
          mergedModuleClassesList.add(new ServiceModuleClasses(moduleClassesList.get(0).jarFilePath, new String[] {}));
        // 遍历配置项集合。
          for(int i = 0; i < moduleClassesList.size(); ++i) {
          // 在合并后的集合中存在相同jar文件的配置项，则通过索引标识它。不存在时，通过-1标识。
            int index = -1; 
            for(int j = 0; j < mergedModuleClassesList.size(); ++j) {
              // Paths match only by exact string equality, so "A.jar" and "a.jar" stay separate
              // entries. Example: (a.jar: X, Y), (b.jar: Z), (a.jar: Y, W) merge into (a.jar: X,
              // Y, W), (b.jar: Z).
              if(mergedModuleClassesList.get(j).jarFilePath.equals(
                moduleClassesList.get(i).jarFilePath)) {
                index = j;
                break;
              }
            }
          // 合并后集合中相同jar文件的配置项。
            ServiceModuleClasses smc = null;
            if(0 <= index) { // 找到。
            // 取得合并后集合中的相同jar文件项，并处理。
              smc = mergedModuleClassesList.get(index);
            // 将相同jar文件配置项的类名全部放入集合中。
              for(int x = 0; x < smc.classNames.length; ++x) {
                // The names already merged for this jar are loaded first, so the duplicate test
                // below also covers earlier entries.
                classNameList.add(smc.classNames[x]);
              }
            } else { // 未找到。
            // 创建一个配置对象，以便处理。
              smc = new ServiceModuleClasses(moduleClassesList.get(i).jarFilePath, new String[] {});
            }

            // The path is saved before smc is reassigned to the current entry; it equals the
            // current entry's path in both branches.
            String jarFilePath = smc.jarFilePath;
          // 合并模块项类名。
            smc = moduleClassesList.get(i);
          // 遍历模块类名数组。
            for(int x = 0; x < smc.classNames.length; ++x) {
              boolean exists = false;
              // A name is added only if it is not yet in the list, which also drops repeats within
              // a single Modules element.
              for(int y = 0; y < classNameList.size(); ++y) {
                if(classNameList.get(y).equals(smc.classNames[x])) {
                  exists = true;
                  break;
                }
              }
              if(!exists) { // 类名不存在。
              // 添加到集合。
                classNameList.add(smc.classNames[x]);
              }
            }
          // 将集合中的类名转换为数组。
            String[] classNames = new String[classNameList.size()];
            classNameList.toArray(classNames);
            // Cleared so the next entry starts with an empty list.
            classNameList.clear();

            smc = new ServiceModuleClasses(jarFilePath, classNames);
            // The merged entry is replaced rather than changed in place, because
            // ServiceModuleClasses fields are final.
            if(0 <= index) { // 找到。
            // 用新的配置项替换原来的配置项。
              mergedModuleClassesList.set(index, smc);
            } else { // 未找到。
            // 添加到集合。
              mergedModuleClassesList.add(smc);
            }
          }
        }
      // 将合并后的模块配置项集合转化为数组。
        ServiceModuleClasses[] s = new ServiceModuleClasses[mergedModuleClassesList.size()];
        mergedModuleClassesList.toArray(s);
        return s;
      } finally {
      // 释放资源。
        mergedModuleClassesList.clear();
      }
    }
    } finally {
    // 释放资源。
      moduleClassesList.clear();
      // The lists are cleared whether extract returns or throws; the returned array is already
      // built by then.
      classNameList.clear();
    }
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
  public Modules(byte[] xmlData) throws Exception {
    if(xmlData == null) {
      throw new NullPointerException("xmlData == null");
    }
    if(xmlData.length == 0) {
      throw new IllegalArgumentException("xmlData.length == 0");
    }
  // DOM相关。
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
  // 不加载外部实体和外部DTD。
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
  // 取得XML文档。
    Document d = null;
    try {
      d = db.parse(new ByteArrayInputStream(xmlData));
    } catch(Exception e) {
      // The parser's exception is replaced by a fixed message, so its detail is not passed on.
      throw new Exception("无效XML数据。");
    }
    try {
    // 取得根元素。
      Element e = d.getDocumentElement();
    // 检查根元素的名字。
      if(!e.getTagName().equals(ElementNames.CONFIG)) {
        // Thrown inside the try, so the finally still strips the document.
        throw new Exception("根元素的名称不是“" + ElementNames.CONFIG + "”。");
      }
    // 抽取配置数据。
      serviceModuleClassesArray = extract(e.getElementsByTagName(ElementNames.MODULES));
    } finally {
    // 释放节点。
      ConfigTool.freeChildren(d);
    }
  }


  //
  // 构造方法，使用给出的配置项数组。
  //
  private Modules(ServiceModuleClasses[] serviceModuleClassesArray) {
    // Takes the array without copying; resolvePaths, its only caller here, passes a freshly built
    // array.
    this.serviceModuleClassesArray = serviceModuleClassesArray;
  }


  /**
   * 返回jar文件的相对路径按serverRoot目录（--ServerRoot）解析后的模块配置。
   */
  public Modules resolvePaths(String serverRoot) {
    ServiceModuleClasses[] a = new ServiceModuleClasses[serviceModuleClassesArray.length];
    for(int i = 0; i < a.length; ++i) {
      ServiceModuleClasses smc = serviceModuleClassesArray[i];
      // A null serverRoot leaves every path unchanged, because resolvePath returns the path as it
      // is; the class name array is cloned again by the constructor.
      a[i] = new ServiceModuleClasses(ConfigTool.resolvePath(serverRoot, smc.jarFilePath), smc.classNames);
    }
    return new Modules(a);
  }


  /**
   * 返回模块配置项数组。
   */
  public ServiceModuleClasses[] get() {
    // A shallow copy; the entries are shared, but their fields are final and their arrays are only
    // handed out as clones.
    return this.serviceModuleClassesArray.clone();
  }


  //
  // 检查jar文件。
  //
  // 文件不存在或不可读时抛出异常。
  //
  private void checkFile(String jarFilePath) throws Exception {
    // File resolves a relative path against the JVM's working directory, and the three tests run
    // in order, so a missing path reports that it does not exist.
    File f = new File(jarFilePath);
    if(!f.exists()) { // 文件不存在。
      throw new Exception(AttrNames.JAR_FILE + "属性说明的“" + jarFilePath + "”文件不存在。");
    }
    if(!f.isFile()) { // 不是文件。
      throw new Exception(AttrNames.JAR_FILE + "属性说明的“" + jarFilePath + "”不是文件。");
    }
    if(!f.canRead()) { // 文件不可读。
      throw new Exception(AttrNames.JAR_FILE + "属性说明的“" + jarFilePath + "”文件不可读。");
    }
  }


  /**
   * 检查所有jar文件。
   *
   * jar文件不正确时抛出异常。
   *
   * @throws Exception
   */
  public void checkFiles() throws Exception {
  // jar文件必须存在，而且可读。
    for(ServiceModuleClasses smc : this.serviceModuleClassesArray) {
      // Stops at the first jar that fails, and the exception names that path.
      checkFile(smc.jarFilePath);
    }
  }


}

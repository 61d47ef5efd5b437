/*
 * Reads the file cache's memory chunk settings from XML. The constructor parses the bytes and
 * checks for a Config root. extract turns each enabled MemoryChunks element into a size and count
 * pair, sorts the pairs by size and merges equal sizes into one entry. The DOM is stripped whether
 * extraction succeeds or fails. The array is fixed after construction; callers get a copy of it,
 * or the sum of size times count.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.utils.Tool;

/**
 * 文件缓存配置类。
 */
public class FileCache {


  /**
   * Sorted by ascending size with no two entries sharing a size; empty when no chunks are
   * configured or the no-argument constructor is used.
   */
  private final MemoryChunks[] memoryChunks;


  private static void _ReadMe() {}


  /**
   * 访存块数据项类。
   */
  public static class MemoryChunks {
    public final int size;  // 访存块尺寸。
    public final int count; // 访存块个数。
    public MemoryChunks(int size, int count) {
      this.size = size;
      this.count = count;
    }
  }


  /**
   * XML名字类。
   */
  public static class XMLNames {
    public static final String CONFIG = "Config"; // 根元素名称。
    public static final String MEMORY_CHUNKS = "MemoryChunks"; // MemoryChunks元素。
    public static final String SIZE = "Size"; // Size属性。
    public static final String COUNT = "Count"; // Count属性。
    public static final String ENABLED = "Enabled"; // Enabled属性。
  }


  //
  // MemoryChunks比较方法类。
  //
  private static class ComparatorImpl implements Comparator<MemoryChunks> {
    public int compare(MemoryChunks o1, MemoryChunks o2) {
      // The subtraction cannot overflow because extract admits only sizes from 1 to 1024 before
      // sorting.
      return o1.size - o2.size;
    }
  }


  //
  // 抽取配置数据。
  //
  private static MemoryChunks[] extract(Element rootElement) throws Exception {
    // getElementsByTagName returns MemoryChunks elements at any depth below the root, in document
    // order, not only direct children.
    NodeList nl = rootElement.getElementsByTagName(XMLNames.MEMORY_CHUNKS);
    ArrayList<MemoryChunks> l = new ArrayList<MemoryChunks>();
    try {
      for(int i = 0; i < nl.getLength(); ++i) {
        Element e = (Element)nl.item(i);
      // Enabled属性。
        Attr enabledAttr = e.getAttributeNode(XMLNames.ENABLED);
        // A missing Enabled attribute means the element is used, an empty value skips it, and any
        // other text that is not true or false aborts the whole read.
        if(enabledAttr != null) {
          String enabledValue = enabledAttr.getValue();
          if(enabledValue.length() == 0) {
            continue;
          }
          boolean enabled = false;
          try {
            enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(enabledValue));
          } catch(Exception ex) {
            throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.ENABLED + "属性未说明true值或false值。");
          }
          if(!enabled) {
            continue;
          }
        }
      // Size属性，访存块尺寸。
        Attr sizeAttr = e.getAttributeNode(XMLNames.SIZE);
        if(sizeAttr == null) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素没有" + XMLNames.SIZE + "属性。");
        }
        String sizeValue = Tool.removeWhitespaces(sizeAttr.getValue());
        if(sizeValue.length() == 0) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.SIZE + "属性未说明块尺寸。");
        }
        int size = 1;
        try {
          // parseInt accepts a leading sign, so "-5" parses and is then rejected by the range
          // check below.
          size = Integer.parseInt(sizeValue);
        } catch(Exception ex) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.SIZE + "属性说明的块尺寸无效。");
        }
        if(size < 1 || 1024 < size) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.SIZE + "属性说明的块尺寸无效，块尺寸的范围应为1至1024。");
        }
      // Count属性，访存块个数。
        Attr countAttr = e.getAttributeNode(XMLNames.COUNT);
        if(countAttr == null) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素没有" + XMLNames.COUNT + "属性。");
        }
        String countValue = Tool.removeWhitespaces(countAttr.getValue());
        if(countValue.length() == 0) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.COUNT + "属性未说明块个数。");
        }
        int count = 1;
        try {
          count = Integer.parseInt(countValue);
        } catch(Exception ex) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.COUNT + "属性说明的块个数无效。");
        }
        // Count ranges from 1 to 50000000 per element, but merged entries of one size can add up
        // past that.
        if(count < 1 || 50000000 < count) {
          throw new Exception(XMLNames.MEMORY_CHUNKS + "元素的" + XMLNames.COUNT + "属性说明的块个数无效，块个数的范围应为1至50000000。");
        }
      // 将当前项加入集合。
        l.add(new MemoryChunks(size, count));
      }
      if(l.size() > 0) {
      // 集合非空，按块尺寸进行排序。
        Collections.sort(l, new ComparatorImpl());
        // Example: (64,10), (16,3), (64,5) sort to (16,3), (64,10), (64,5) and merge into (16,3),
        // (64,15).
        ArrayList<MemoryChunks> sl = new ArrayList<MemoryChunks>();
        try {
          int i = 0;
          int size = l.get(i).size;
          // i++ leaves i at 1, so the loop starts at the second entry while size and count hold
          // the first as the running group.
          int count = l.get(i++).count;
        // 遍历MemoryChunks类数据项。
          for(; i < l.size(); ++i) {
            MemoryChunks mc = l.get(i);
            if(mc.size == size) { // 规格相同则联合。 
              count += mc.count;
            } else { // 规格不同则登记当前积累的规格个数。
              // When the size changes, the finished group is stored and the current entry starts
              // the next group; the last group is stored after the loop.
              sl.add(new MemoryChunks(size, count));
              size = mc.size;
              count = mc.count;
            }
          }
        // 积累当前的尺寸个数。
          sl.add(new MemoryChunks(size, count));
        // 返回数组。
          MemoryChunks[] asl = new MemoryChunks[sl.size()];
          // toArray fills asl before the finally block clears sl, so the clearing does not affect
          // the returned array.
          sl.toArray(asl);
          return asl;
        } finally {
          sl.clear();
        }
      } else {
      // 空数组。
        return new MemoryChunks[0];
      }
    } finally {
      l.clear();
    }
  }


  /**
   * 构造方法。
   */
  public FileCache() {
    // With no chunks, getMemoryChunks returns an empty array and getMemoryChunkSize returns 0.
    memoryChunks = new MemoryChunks[0];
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
  public FileCache(byte[] xmlData) throws Exception {
    if(xmlData == null) {
      throw new NullPointerException("xmlData == null");
    }
    if(xmlData.length == 0) {
      throw new IllegalArgumentException("xmlData.length == 0");
    }
  // DOM相关。
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
  // 不加载外部实体和外部DTD。
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
  // 解析XML配置数据。
    Document d = null;
    try {
      d = builder.parse(new ByteArrayInputStream(xmlData));
    } catch(Exception e) {
      throw new Exception("无效XML数据。");
    }
  // 构造对象。
    try {
    // 根元素。
      Element rootElement = d.getDocumentElement();
    // 根元素的名称。
      if(!rootElement.getTagName().equals(XMLNames.CONFIG)) {
        // Throwing here still passes through the finally below, so the document is stripped on
        // every exit after a successful parse. The final field is assigned only when extract
        // returns.
        throw new Exception("根元素的名称不是“" + XMLNames.CONFIG + "”。");
      }
    // 抽取配置。
      this.memoryChunks = extract(rootElement);
    } finally {
    // 释放节点。
      ConfigTool.freeChildren(d);
    }
  }


  /**
   * 获取访存块数组。
   */
  public MemoryChunks[] getMemoryChunks() {
    // The copy is shallow: the MemoryChunks objects are shared, but their fields are final.
    return memoryChunks.clone();
  }


  /**
   * 获取访存块总尺寸。
   */
  public long getMemoryChunkSize() {
    long s = 0;
    for(MemoryChunks mc : memoryChunks) {
      // Casting to long before multiplying keeps each product exact: 1024 * 50000000 = 51200000000
      // exceeds the int range.
      s += (long)mc.size * mc.count;
    }
    return s;
  }


}

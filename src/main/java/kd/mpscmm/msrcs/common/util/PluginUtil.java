package kd.mpscmm.msrcs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 插件 工具类
 */
public class PluginUtil {

  /**
   * 私有，防止实例化
   */
  private PluginUtil() {}

  /**
   * 为控件添加 F7点击前 事件
   * 
   * @param form
   * @param view
   * @param f7Name
   */
  public static final void addF7Listener(final BeforeF7SelectListener form,
      final IFormView view, final String... f7Name) {
    // Each name is looked up on its own; a name with no matching control on the view is skipped,
    // and the rest still get the listener.
    BasedataEdit f7 = null;
    for (int i = 0, len = f7Name.length; i < len; i++) {
      f7 = getControl(view, f7Name[i]);
      if (f7 != null) {
        f7.addBeforeF7SelectListener(form);
      }
    }
  }

  /**
   * 根据<code>控件名称</code> 获取控件
   * 
   * @param view 页面
   * @param key 控件名
   * @return
   */
  @SuppressWarnings("unchecked")
  public static final <T extends Control> T getControl(final IFormView view, final String key) {
    // A null view gives null instead of throwing. The cast is unchecked, so a wrong T fails where
    // the caller assigns the result, not here.
    if (view != null) {
      return (T) view.getControl(key);
    }

    return null;
  }

  /**
   * 获取数据模型中字段的值
   * 
   * @param dataModel 数据模型
   * @param key 字段名
   * @return
   */
  public static final Object getValue(final IDataModel dataModel, final String key) {
    if (dataModel != null) {
      return dataModel.getValue(key);
    }

    return null;
  }

  /**
   * 获取数据模型中字段的值
   * 
   * @param dataModel 数据模型
   * @param key 字段名
   * @param row 单据体行号
   * @return
   */
  public static final Object getValue(final IDataModel dataModel, final String key,
      final int row) {
    if (dataModel != null) {
      return dataModel.getValue(key, row);
    }

    return null;
  }

  /**
   * 获取数据模型中<code>字符串</code>字段的值
   * 
   * @param dataModel
   * @param key 字段名
   * @param row 单据体行号
   * @return
   */
  public static final String getStringValue(final IDataModel dataModel, final String key,
      final int row) {
    // A negative row reads the header field; zero or more reads that entry row.
    final Object value = row >= 0 ? getValue(dataModel, key, row) : getValue(dataModel, key);
    if (value == null) {
      return null;
    }

    if ((value instanceof String)) {
      return (String) value;
    }

    // Multilingual text fields hold an ILocaleString, which is returned as its text for the
    // current locale.
    if (value instanceof ILocaleString) {
      return ((ILocaleString) value).getLocaleValue();
    }

    // Any other type, such as a number or date, gives null rather than its string form.
    return null;
  }

  /**
   * 获取数据模型中<code>字符串</code>字段的值
   * 
   * @param dataModel
   * @param key 字段名
   * @return
   */
  public static final String getStringValue(final IDataModel dataModel, final String key) {
    return getStringValue(dataModel, key, -1);
  }

  /**
   * 获取数据模型中<code>F7</code>字段的值
   * 
   * @param dataModel
   * @param f7Name 字段名
   * @return
   */
  public static final DynamicObject getF7Value(final IDataModel dataModel, final String f7Name) {
    if (dataModel != null) {
      return dataModel.getDataEntity(true).getDynamicObject(f7Name);
    }

    return null;
  }

  /**
   * 获取数据模型中<code>F7</code>字段的值
   * 
   * @param dataModel
   * @param f7Name 字段名
   * @param row 单据体行号
   * @return
   */
  public static final DynamicObject getF7Value(final IDataModel dataModel, final String f7Name,
      final int row) {

    // A negative row goes through the header overload, which reads the data entity directly.
    final Object value =
        row >= 0 ? getValue(dataModel, f7Name, row) : getF7Value(dataModel, f7Name);

    // A field holding anything other than a DynamicObject gives null.
    if (value instanceof DynamicObject) {
      return (DynamicObject) value;
    }

    return null;
  }

  /**
   * 获取数据模型中<code>F7</code>字段的主键值
   * 
   * @param dataModel 数据模型
   * @param f7Name 字段名
   * @return
   */
  public static final <T> T getF7PKValue(final IDataModel dataModel, final String f7Name) {
    return getF7PKValue(dataModel, f7Name, -1);
  }

  /**
   * 获取数据模型中<code>F7</code>字段的主键值
   * 
   * @param dataModel 数据模型
   * @param f7Name 字段名
   * @param row 单据体行号
   * @return
   */
  @SuppressWarnings("unchecked")
  public static final <T> T getF7PKValue(final IDataModel dataModel, final String f7Name,
      final int row) {
    final DynamicObject f7 = getF7Value(dataModel, f7Name, row);
    if (f7 == null) {
      return null;
    }

    // The cast is unchecked, so T must match the key type of the base data, or the caller gets a
    // ClassCastException.
    return (T) f7.getPkValue();
  }

  /**
   * 获取<code>对象</code> 模型中 <code>boolean</code> 字段的值
   * 
   * @param model 模型
   * @param key 字段名
   * @return
   */
  public static final boolean getBooleanValue(final IDataModel model, final String key) {
    return getBooleanValue(model, key, -1);
  }

  /**
   * 获取<code>对象</code> 模型中 <code>boolean</code> 字段的值
   * 
   * @param model 模型
   * @param key 字段名
   * @param row 单据体行号
   * @return
   */
  public static final boolean getBooleanValue(final IDataModel model, final String key,
      final int row) {
    final Object value = row >= 0 ? getValue(model, key, row) : getValue(model, key);
    // Null, a null model or a non-Boolean value all count as false; strings are not parsed.
    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    return false;
  }
}

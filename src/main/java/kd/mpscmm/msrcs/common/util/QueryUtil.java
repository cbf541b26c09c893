package kd.mpscmm.msrcs.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据组装的帮助类
 *
 */
public class QueryUtil {
  /**
   * <code>selectCols</code> 之间用逗号（,）分隔
   * 
   * @param colName
   * @return
   */
  public static String getSelectCols(String... colName) {
    // For example ("id", "name") gives "id,name".
    return StringUtils.join(colName, ",");
  }

  /**
   * 根据 主键、实体Id 加载数据
   * 
   * @param pkArray 主键
   * @param entityName 实体Id
   * @param selectProperties 查询属性名
   * @return
   */
  public final static Map<Object, DynamicObject> loadMap(Object[] pkArray, String entityName,
      String... selectProperties) {
    // Collectors.toMap throws IllegalStateException if the loaded array holds the same primary key
    // twice.
    return Arrays.stream(loadArray(pkArray, entityName, selectProperties))
        .collect(Collectors.toMap(r -> r.getPkValue(), r -> r));
  }

  /**
   * 根据 主键、实体Id 加载数据
   * 
   * @param pkArray 主键
   * @param entityName 实体Id
   * @param selectProperties 查询属性名
   * @return
   */
  public final static DynamicObject[] loadArray(Object[] pkArray, String entityName,
      String... selectProperties) {
    // With columns, only those properties are loaded through an "id in" filter. Without them, full
    // objects are loaded using the type taken from a new blank object of the entity.
    return selectProperties != null && selectProperties.length > 0
        ? BusinessDataServiceHelper.load(entityName, getSelectCols(selectProperties),
            new QFilter("id", "in", pkArray).toArray())
        : BusinessDataServiceHelper.load(pkArray,
            BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
  }

  /**
   * 加载数据
   * 
   * @param entityName 实体Id
   * @param filters 过滤条件
   * @param selectProperties 查询属性名
   * @return
   */
  public final static DynamicObject[] load(String entityName, QFilter[] filters,
      String... selectProperties) {
    // Same rule as loadArray: columns limit what is loaded, and none means the whole entity.
    if (selectProperties != null && selectProperties.length > 0) {
      return BusinessDataServiceHelper.load(entityName, getSelectCols(selectProperties), filters);
    } else {
      // 查询到的主键集合可能有重复，这里先去重再加载
      List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
      return BusinessDataServiceHelper.load(idList.stream().distinct().toArray(),
          BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
    }
  }

  /**
   * 加载单据
   * 
   * @param entityName 实体Id
   * @param filters 过滤条件
   * @param selectProperties 查询属性名
   * @return
   */
  public final static DynamicObject loadSingle(String entityName, QFilter[] filters,
      String... selectProperties) {

    // Without columns the whole entity is loaded. The result is null-safe only as far as
    // loadSingle is.
    return selectProperties != null && selectProperties.length > 0
        ? BusinessDataServiceHelper.loadSingle(entityName, getSelectCols(selectProperties), filters)
        : BusinessDataServiceHelper.loadSingle(entityName, filters);
  }

}

/*
 * Builds query filters and lookup maps that tie policy targets (the occpic_rebatetarget entity) to
 * enabled policy parse rules (msrcs_policyparserule). Each rule's filterscheme is translated into
 * a QFilter and queried against target ids; for a batch of targets, each target goes to the first
 * rule in load order that matches it. The rule's entryentity rows then turn values read from a
 * target header (type "A"), its itemclassentity rows (type "B") or a condition group's entryentity
 * rows (type "C") into a filter on fields of the rebate model, named by rebateschema.rebatemodel.
 * Mappings from target fields to calculation variables are read from the calentity rows of the
 * rule that matches a target. Every public method throws KDBizException when no enabled rule
 * exists for the target entity, except the public filter builders, which never check for enabled
 * rules.
 */
package kd.mpscmm.msrcs.business.policyparserule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msrcs.common.util.DynamicObjectUtils;
import kd.mpscmm.msrcs.common.util.FilterConditionUtil;
import kd.mpscmm.msrcs.common.util.QueryUtil;

/**
 * 政策解析规则
 *
 */
public class PolicyParseRuleHelper {

	/**
	 * Entity number of policy targets: the policyentity value that enabled rules are filtered by,
	 * and the calentity sourceentity value that calculation-entity rows must carry to be used.
	 */
	public final static String REBATETARGETOBJECT = "occpic_rebatetarget";
	/**
	 * Entity number of condition groups, used only to obtain a dynamic object type for loading a
	 * group by id.
	 */
	public final static String CONDITIONGROUPOBJECT = "ocdbd_conditongroup";

	/**
	 * Used only to log the duplicate rebate object error before it is thrown.
	 */
	private static Log logger = LogFactory.getLog(PolicyParseRuleHelper.class);

	/**
	 * 返利标的主表与规则的筛选条件
	 *
	 * @param parseRuleDo
	 * @param targetDo
	 * @return
	 */
	public static QFilter buildConditionMatchHeaderFilter(DynamicObject parseRuleDo, DynamicObject targetDo) {
		// A missing rule or target yields no filter rather than an exception, so callers must
		// handle null.
		if (parseRuleDo == null || targetDo == null) {
			return null;
		}
		// Only rule entries whose conditiontype is "A" take part, matched against header
		// properties of the target.
		return buildHeaderFilter(targetDo, parseRuleDo, "A");
	}

	/**
	 * 返利标的项目范围分录与规则的筛选条件
	 *
	 * @param parseRuleDo
	 * @param targetDo
	 * @return
	 */
	public static QFilter buildConditionMatchItemRangeEntryFilter(DynamicObject parseRuleDo, DynamicObject targetDo) {
		if (parseRuleDo == null || targetDo == null) {
			return null;
		}
		// Without item range rows there is nothing to read source values from, and
		// buildItemRangeEntryFilter also reads the row type from the first element, so an empty
		// collection must stop here.
		DynamicObjectCollection itemClassEntity = targetDo.getDynamicObjectCollection("itemclassentity");
		if (CollectionUtils.isEmpty(itemClassEntity)) {
			return null;
		}
		// Only rule entries whose conditiontype is "B" take part.
		return buildItemRangeEntryFilter(itemClassEntity, parseRuleDo, "B");
	}

	/**
	 * 条件分组匹配条件的条件过滤器
	 *
	 * @param parseRuleDo
	 * @param conditionGroupId
	 * @return
	 */
	public static QFilter buildConditionMatchConditionGroupFilter(DynamicObject parseRuleDo, long conditionGroupId) {
		// 条件分组
		DynamicObject conditionGroupDo = BusinessDataServiceHelper.loadSingle(conditionGroupId,
				BusinessDataServiceHelper.newDynamicObject(CONDITIONGROUPOBJECT).getDynamicObjectType());
		// The group is loaded with its full type so its entryentity rows are available to the
		// overload below.
		return buildConditionMatchConditionGroupFilter(parseRuleDo, conditionGroupDo);
	}

	/**
	 * 条件分组匹配条件的条件过滤器
	 *
	 * @param parseRuleDo
	 * @param conditionGroupDo
	 * @return
	 */
	public static QFilter buildConditionMatchConditionGroupFilter(DynamicObject parseRuleDo,
			DynamicObject conditionGroupDo) {
		if (parseRuleDo == null || conditionGroupDo == null) {
			return null;
		}
		// buildConditionGroupEntryFilter reads the row type from the first element, so an empty or
		// missing entry collection returns null first.
		DynamicObjectCollection conditionGroupEntryEntity = conditionGroupDo.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(conditionGroupEntryEntity)) {
			return null;
		}
		// Only rule entries whose conditiontype is "C" take part.
		return buildConditionGroupEntryFilter(conditionGroupEntryEntity, parseRuleDo, "C");
	}

	/**
	 * 通行标的数据与解析识别模型对应的标的数据Map
	 *
	 * @param targetDos
	 * @return
	 */
	public static Map<DynamicObject, List<DynamicObject>> getParseIdTargetDosMap(List<DynamicObject> targetDos) {
		// Returns null, not an empty map, for a null or empty input list.
		if (CollectionUtils.isEmpty(targetDos)) {
			return null;
		}
		// Keyed by the string form of the primary key so it can be looked up with the "id" string
		// read from query rows.
		Map<String, DynamicObject> targetIdDoMap = new HashMap<>(targetDos.size());
		for (DynamicObject targetDo : targetDos) {
			targetIdDoMap.put(String.valueOf(targetDo.getPkValue()), targetDo);
		}
		// Only enabled rules whose policy entity is the rebate target entity are considered, in
		// the order QueryUtil.load returns them.
		QFilter filter = new QFilter("policyentity", "=", REBATETARGETOBJECT);
		filter.and("enable", "=", "1");
		DynamicObject[] parserules = QueryUtil.load("msrcs_policyparserule", filter.toArray());
		if (parserules == null || parserules.length == 0) {
			throw new KDBizException("未启用政策对象为“政策目标”的政策解析规则");
		}
		Map<DynamicObject, List<DynamicObject>> parseDoTargetDosMap = new HashMap<>(parserules.length);
		for (DynamicObject parserule : parserules) {
			Set<String> tgtIdStrs = targetIdDoMap.keySet();
			// Once every target has been claimed by a rule, the remaining rules are not queried.
			if (tgtIdStrs.size() == 0) {
				break;
			}
			// Rebuilt on every pass from the ids still unclaimed, so a later rule is only queried
			// for targets no earlier rule matched.
			Set<Long> tgtIds = new HashSet<>(tgtIdStrs.size());
			for (String tgtIdStr : tgtIdStrs) {
				tgtIds.add(Long.valueOf(tgtIdStr));
			}
			// Returns null when the rule's filter scheme translates to no filter, in which case
			// the rule gets no map entry.
			DynamicObjectCollection targets = getFilterMatchTargets(parserule, tgtIds);
			if (!CollectionUtils.isEmpty(targets)) {
				List<DynamicObject> parseTargetDos = new ArrayList<>();
				for (DynamicObject target : targets) {
					String targetId = target.getString("id");
					DynamicObject targetDo = targetIdDoMap.get(targetId);
					if (targetDo != null) {
						parseTargetDos.add(targetDo);
						// Removing the claimed id guarantees each target lands under one rule
						// only; e.g. targets 1,2,3 with rule R1 matching 1 and 2 and R2 matching 2
						// and 3 give R1→[1,2] and R2→[3].
						targetIdDoMap.remove(targetId);
					}
				}
				parseDoTargetDosMap.put(parserule, parseTargetDos);
			}
		}
		// Targets matched by no rule are still returned so callers can report or handle them.
		if (targetIdDoMap.size() > 0) {
			List<DynamicObject> nullTargetDos = new ArrayList<>(targetIdDoMap.size());
			for (Map.Entry<String, DynamicObject> targetIdDo : targetIdDoMap.entrySet()) {
				nullTargetDos.add(targetIdDo.getValue());
			}
			//无解析规则的临时对象
			DynamicObject tempDo = new DynamicObject();
			// A fresh empty DynamicObject serves as the key for unmatched targets; callers can
			// tell it apart from a real rule because it is not one of the loaded rule objects.
			parseDoTargetDosMap.put(tempDo, nullTargetDos);
		}
		return parseDoTargetDosMap;
	}

	/**
	 * 通行标的数据与返利字段命中的标的值Map
	 *
	 * @param parseRuleDo
	 * @param targetDos
	 * @return
	 */
	public static Map<String, Long> getRebateFieldTargetIdMap(DynamicObject parseRuleDo,
			List<DynamicObject> targetDos) {
		if (CollectionUtils.isEmpty(targetDos)) {
			return null;
		}
		// Ids read from the "id" field are used for the query, while the lookup map below is keyed
		// by the primary key string.
		Set<Long> targetIds = targetDos.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		Map<String, DynamicObject> targetIdDoMap = new HashMap<>(targetDos.size());
		for (DynamicObject targetDo : targetDos) {
			targetIdDoMap.put(String.valueOf(targetDo.getPkValue()), targetDo);
		}
		// Key is the primary key string of the target's rebate field value, value is the target
		// id; an empty map is returned when the rule matches none of the targets.
		HashMap<String, Long> rebateFieldMap = new HashMap<>(targetDos.size());
		DynamicObjectCollection targets = getFilterMatchTargets(parseRuleDo, targetIds);
		if (!CollectionUtils.isEmpty(targets)) {
			for (DynamicObject target : targets) {
				long targetId = target.getLong("id");
				DynamicObject targetDo = targetIdDoMap.get(String.valueOf(targetId));
				// The rule's rebatefield names which property of the target holds the rebate
				// object.
				String rebatefield = parseRuleDo.getString("rebatefield");
				String rebateFieldId = DynamicObjectUtils.getDynamicObjectSPkValue(targetDo, rebatefield);
				// Two matched targets pointing at the same rebate object are rejected, since the
				// map can hold one target per rebate object.
				if (rebateFieldMap.containsKey(rebateFieldId)) {
					logger.error(String.format("政策目标[%1$s]存在重复的返利对象:%2$s",
							targetDo.getString("billno"), rebatefield));
					throw new KDBizException(String.format("政策目标[%1$s]存在重复的返利对象:%2$s",
							targetDo.getString("billno"), rebatefield));
				}
				rebateFieldMap.put(rebateFieldId, targetId);
			}
		}
		return rebateFieldMap;
	}

	/**
	 * 获取匹配的政策解析对象
	 *
	 * @param targetId 政策目标id
	 */
	public final static DynamicObject getPolicParseData(Long targetId) {
		// Non-positive ids short-circuit to null before any rule is loaded.
		if (targetId <= 0) {
			return null;
		}
		QFilter filter = new QFilter("policyentity", "=", REBATETARGETOBJECT);
		filter.and("enable", "=", "1");
		DynamicObject[] parseDos = QueryUtil.load("msrcs_policyparserule", filter.toArray());
		if (parseDos == null || parseDos.length == 0) {
			throw new KDBizException("未启用政策对象为“政策目标”的政策解析规则");
		}
		DynamicObject parseData = null;
		// The first rule in load order whose filter accepts the target wins; null is returned when
		// none does.
		for (DynamicObject parseDo : parseDos) {
			DynamicObject target = getFilterMatchTargets(parseDo, targetId);
			if (!ObjectUtils.isEmpty(target)) {
				parseData = parseDo;
				break;
			}
		}
		return parseData;
	}

	/**
	 * 获取匹配政策解析规则Id与政策目标Id Map
	 *
	 * @param targetIds 政策目标id
	 */
	public final static HashMap<Long, Set<Long>> getPolicParseMap(Set<Long> targetIds) {
		// Null or empty input returns null rather than an empty map.
		if (CollectionUtils.isEmpty(targetIds)) {
			return null;
		}
		QFilter filter = new QFilter("policyentity", "=", REBATETARGETOBJECT);
		filter.and("enable", "=", "1");
		DynamicObject[] parseDos = QueryUtil.load("msrcs_policyparserule", filter.toArray());
		if (parseDos == null || parseDos.length == 0) {
			throw new KDBizException("未启用政策对象为“政策目标”的政策解析规则");
		}
		HashMap<Long, Set<Long>> parseIdTargetIdsMap = new HashMap<>(targetIds.size());
		for (DynamicObject parseDo : parseDos) {
			// The caller's set shrinks as rules claim ids, so the loop stops once nothing is left.
			if (targetIds.size() == 0) {
				break;
			}
			DynamicObjectCollection targets = getFilterMatchTargets(parseDo, targetIds);
			if (targets != null && targets.size() > 0){
				Set<Long> parseTargetIds = targets.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
				parseIdTargetIdsMap.put(parseDo.getLong("id"), parseTargetIds);
				// Claimed ids are removed from the caller's own set, so after the call it holds
				// only ids no rule matched, and each id appears under one rule id only.
				targetIds.removeAll(parseTargetIds);
			}
		}
		return parseIdTargetIdsMap;
	}

	/**
	 * 获取政策目标字段与计算实体之变量的Map
	 *
	 * @param targetDo 政策目标
	 * @return
	 */
	public static Map<String, String> getSourceFieldVarMap(DynamicObject targetDo) {
		Map<String, String> sourceFieldVarMap = new HashMap<>(0);
		// Throws when no enabled rule matches the target, so this method never returns an empty
		// map for that reason.
		long parseRuleId = getParseRuleId(targetDo, "policyentity", REBATETARGETOBJECT);
		//查询计算实体
		DynamicObjectCollection calEntity = queryCalEntity(parseRuleId);
		if (!CollectionUtils.isEmpty(calEntity)) {
			for (DynamicObject calEntry : calEntity) {
				String sourceentity = calEntry.getString("calentity.sourceentity");
				// Rows from other source entities are ignored; if two rows share a sourcecol, the
				// later row's varcol overwrites the earlier one.
				if (StringUtils.equals(sourceentity, REBATETARGETOBJECT)) {
					String sourcecol = calEntry.getString("calentity.sourcecol");
					String varcol = calEntry.getString("calentity.varcol");
					sourceFieldVarMap.put(sourcecol, varcol);
				}
			}
		}
		return sourceFieldVarMap;
	}

	/**
	 * 获取政策目标字段与计算实体表体标识的Map
	 *
	 * @param targetDo 政策目标
	 * @return
	 */
	public static Map<String, String> getSourceFieldEntryKeyMap(DynamicObject targetDo) {
		Map<String, String> sourceFieldVarMap = new HashMap<>(0);
		// Same rule lookup and row filtering as getSourceFieldVarMap, but each source column maps
		// to the entry key it is read from.
		long parseRuleId = getParseRuleId(targetDo, "policyentity", REBATETARGETOBJECT);
		//查询计算实体
		DynamicObjectCollection calEntity = queryCalEntity(parseRuleId);
		if (!CollectionUtils.isEmpty(calEntity)) {
			for (DynamicObject calEntry : calEntity) {
				String sourceentity = calEntry.getString("calentity.sourceentity");
				if (StringUtils.equals(sourceentity, REBATETARGETOBJECT)) {
					String sourcecol = calEntry.getString("calentity.sourcecol");
					String sourceentrykey = calEntry.getString("calentity.sourceentrykey");
					sourceFieldVarMap.put(sourcecol, sourceentrykey);
				}
			}
		}
		return sourceFieldVarMap;
	}


	/**
	 * 根据目标对象从政策解析规则设置的条件信息获取政策解析规则Id
	 *
	 * @param targetDo
	 * @param entityField
	 * @param entityObjectValue
	 * @return
	 */
	private static long getParseRuleId(DynamicObject targetDo, String entityField, String entityObjectValue) {
		//查询政策解析规则
		QFilter filter = new QFilter(entityField, "=", entityObjectValue);
		filter.and("enable", "=", "1");
		// Only the fields needed to translate the filter scheme are queried, so policyentity comes
		// back as a plain value rather than a referenced object.
		String selectFields = String.join(",", "id", "filterscheme", "policyentity");
		DynamicObjectCollection parserules = QueryServiceHelper.query("msrcs_policyparserule", selectFields,
				filter.toArray());
		if (CollectionUtils.isEmpty(parserules)) {
			throw new KDBizException("未启用政策对象为“政策目标”的政策解析规则。");
		}
		long parseRuleId = 0;
		// Cast to the primitive, which assumes the target's primary key is a Long.
		long targetId = (long) targetDo.getPkValue();
		for (DynamicObject parserule : parserules) {
			// Rules are tried in query order and the first match is kept.
			parseRuleId = getFilterMatchTargetParseRuleId(parserule, targetId);
			if (parseRuleId > 0) {
				break;
			}
		}
		// Zero means no rule's filter accepted the target, which is reported with the target's
		// bill number.
		if (parseRuleId == 0) {
			throw new KDBizException(String.format("政策目标[%1$s]未匹配到政策解析规则。",
					targetDo.getString("billno")));
		}
		return parseRuleId;
	}

	/**
	 * 找到标的信息匹配的政策解析规则Id
	 *
	 * @param parserule
	 * @param targetId
	 * @return
	 */
	private static long getFilterMatchTargetParseRuleId(DynamicObject parserule,
			long targetId) {
		long parseRuleId = 0;
		// Read as a string because the row comes from a flat query; the other lookups read the
		// same field as a referenced object and take its number.
		String dataEntityType = parserule.getString("policyentity");
		String filterscheme = parserule.getString("filterscheme");
		QFilter qFilter = FilterConditionUtil.translateInfoSqlFilter(dataEntityType, filterscheme);
		// A filter scheme that translates to nothing is treated as no match (0), not as matching
		// everything.
		if (qFilter == null) {
			return parseRuleId;
		}
		// Existence check limited to the single target id, so no rows are loaded.
		boolean isExist = QueryServiceHelper.exists(dataEntityType, qFilter.and("id", "=", targetId).toArray());
		if (isExist) {
			parseRuleId = parserule.getLong("id");
		}
		return parseRuleId;
	}

	/**
	 * 根据政策解析规则找到其匹配的符合要求的返利标的
	 *
	 * @param parserule
	 * @param targetIds
	 * @return
	 */
	private static DynamicObjectCollection getFilterMatchTargets(DynamicObject parserule,
			Set<Long> targetIds) {
		// Here the rule is a fully loaded object, so policyentity is a referenced object whose
		// number is the entity to query.
		DynamicObject dataEntityModel = parserule.getDynamicObject("policyentity");
		String entityName = dataEntityModel.getString("number");
		String filterscheme = parserule.getString("filterscheme");
		// A null translation is passed on as null, which callers treat as no matching targets.
		QFilter qFilter = FilterConditionUtil.translateInfoSqlFilter(entityName, filterscheme);
		if (qFilter == null) {
			return null;
		}
		// Returns only the id column of the targets in the given set that satisfy the rule's
		// filter scheme.
		return QueryServiceHelper.query(entityName, "id",
				qFilter.and("id", "in", targetIds).toArray());
	}

	/**
	 * 根据政策解析规则找到其匹配的符合要求的返利标的
	 *
	 * @param parserule
	 * @param targetId
	 * @return
	 */
	private static DynamicObject getFilterMatchTargets(DynamicObject parserule,
			Long targetId) {
		DynamicObject dataEntityModel = parserule.getDynamicObject("policyentity");
		String entityName = dataEntityModel.getString("number");
		String filterscheme = parserule.getString("filterscheme");
		QFilter qFilter = FilterConditionUtil.translateInfoSqlFilter(entityName, filterscheme);
		if (qFilter == null) {
			return null;
		}
		// Single-target form: a non-empty result means the rule accepts this target.
		return QueryServiceHelper.queryOne(entityName, "id",
				qFilter.and("id", "=", targetId).toArray());
	}


	/**
	 * 构建主表字段匹配过滤器
	 *
	 * @param targetDo
	 * @param parseRuleDo
	 * @param conditionType
	 * @return
	 */
	private static QFilter buildHeaderFilter(DynamicObject targetDo, DynamicObject parseRuleDo,
			String conditionType) {
		// Throws if the rule has no rebate schema or model, before any entry is read.
		DataEntityPropertyCollection rebateModelProperties = getRebateModelProperties(parseRuleDo);
		DynamicObjectCollection matchEntryEntity = parseRuleDo
				.getDynamicObjectCollection("entryentity");
		DataEntityPropertyCollection tgtProperties = targetDo.getDataEntityType().getProperties();
		QFilter matchFilter = null;
		// Each entry of the requested condition type adds one condition; the first built filter
		// becomes the accumulator and later ones are ANDed onto it, and null is returned when
		// nothing applies.
		for (DynamicObject matchEntry : matchEntryEntity) {
			String conditiontype = matchEntry.getString("conditiontype");
			if (!StringUtils.equals(conditiontype, conditionType)) {
				continue;
			}
			String modelcol = matchEntry.getString("modelcol");
			String sourceCol = matchEntry.getString("policycol");
			//是否存在政策目标
			if (!tgtProperties.containsKey(sourceCol)) {
				throw new KDBizException(
						String.format("条件字段标识[%1$s]在条件来源对象中不存在。", sourceCol));
			}
			// When the model field is a basedata field whose entity has control enabled, matching
			// is done on its master id property instead of the primary key.
			IDataEntityProperty modelProp = rebateModelProperties.get(modelcol);
			boolean isCheckBaseDataCtrl = false;
			String masterIdProp = "";
			if (modelProp instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp) modelProp).getBaseEntityId();
				//是否为基础资料已开启权限控制，true—是开启了权限控制
				isCheckBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
				if (isCheckBaseDataCtrl) {
					//获取基础资料主键名称
					masterIdProp = BaseDataServiceHelper.getMasterIdPropName(baseEntityId);
				}
			}
			// Null means the target has no usable value for this field, and the condition is
			// skipped rather than failing.
			Object sourceValue = getSourceValue(targetDo, tgtProperties, sourceCol, isCheckBaseDataCtrl, masterIdProp);
			if (sourceValue == null) {
				continue;
			}
			String matchMode = matchEntry.getString("matchmode");
			String qcpStr = matchMode;
			IDataEntityProperty entryProp = tgtProperties.get(sourceCol);
			// A multi-select source yields a set of ids, so the comparison is forced to "in"
			// regardless of the configured match mode.
			if (entryProp instanceof MulBasedataProp) {
				qcpStr = "in";
			}
			QFilter filter = buildMatchDataEntryFilter(matchEntry, qcpStr, sourceValue, isCheckBaseDataCtrl,
					masterIdProp);
			if (filter == null) {
				continue;
			}
			if (matchFilter == null) {
				matchFilter = filter;
			} else {
				matchFilter.and(filter);
			}
		}
		return matchFilter;
	}

	/**
	 * 构建项目范围分录匹配字段过滤器
	 *
	 * @param itemClassEntity
	 * @param parseRuleDo
	 * @param conditionType
	 * @return
	 */
	private static QFilter buildItemRangeEntryFilter(DynamicObjectCollection itemClassEntity,
			DynamicObject parseRuleDo, String conditionType) {
		DataEntityPropertyCollection rebateModelProperties = getRebateModelProperties(parseRuleDo);
		DynamicObjectCollection matchEntryEntity = parseRuleDo
				.getDynamicObjectCollection("entryentity");
		QFilter matchFilter = null;
		// Basedata and multi-basedata values across all item rows are pre-merged per source
		// column, so such a column yields one "in" condition over every row instead of one
		// condition per row.
		Map<String, Set<Object>> mergeSourceValueMap = getMergeSourceValueMap(itemClassEntity, parseRuleDo);
		//判断是否出现条件标识相同，且匹配模式均为等于或包含
		Set<String> repeatModelColSet = getRepeatModelColSet(matchEntryEntity);
		// Collects, per model column listed in repeatModelColSet, the values from all rows and
		// entries, so they end up as one "in" condition instead of several contradictory
		// equalities.
		Map<String, Set<Object>> matchColValueMap = new HashMap<>(matchEntryEntity.size());
		// All rows are assumed to share the first row's type; callers guarantee the collection is
		// non-empty.
		DataEntityPropertyCollection entryProperties = itemClassEntity.get(0).getDataEntityType().getProperties();
		for (DynamicObject matchEntry : matchEntryEntity) {
			String conditiontype = matchEntry.getString("conditiontype");
			if (!StringUtils.equals(conditiontype, conditionType)) {
				continue;
			}
			String modelcol = matchEntry.getString("modelcol");
			String sourceCol = matchEntry.getString("policycol");
			String matchMode = matchEntry.getString("matchmode");
			//是否存在政策目标
			if (!entryProperties.containsKey(sourceCol) && !sourceCol.contains(".")) {
				continue;
			}
			// Entries whose source column is neither a property of the row type nor a dotted path
			// were skipped just above.
			IDataEntityProperty modelProp = rebateModelProperties.get(modelcol);
			boolean isCheckBaseDataCtrl = false;
			String masterIdProp = "";
			if (modelProp instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp) modelProp).getBaseEntityId();
				//是否为基础资料已开启权限控制，true—是开启了权限控制
				isCheckBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
				if (isCheckBaseDataCtrl) {
					//获取基础资料主键名称
					masterIdProp = BaseDataServiceHelper.getMasterIdPropName(baseEntityId);
				}
			}
			// Declared outside the row loop, so once switched to "in" it stays "in" for the
			// remaining rows of this entry.
			String qcpStr = matchMode;
			for (DynamicObject itemClassEntry : itemClassEntity) {
				boolean isMergeSourceValue = false;
				// Merged values exist only for basedata and multi-basedata columns; other columns,
				// including dotted paths, fall through to per-row reads.
				Object sourceValue = mergeSourceValueMap.get(sourceCol);
				if (sourceValue == null) {
					sourceValue = getSourceValue(itemClassEntry, entryProperties, sourceCol, isCheckBaseDataCtrl,
							masterIdProp);
					if (sourceValue == null) {
						continue;
					}
					IDataEntityProperty entryProp = entryProperties.get(sourceCol);
					if (entryProp instanceof MulBasedataProp) {
						qcpStr = "in";
					}
				} else {
					isMergeSourceValue = true;
					// The merged set is matched with "in" and used once; the break below stops the
					// row loop after it.
					qcpStr = "in";
				}
				QFilter filter = buildMatchDataEntryFilter(matchEntry, qcpStr, sourceValue, isCheckBaseDataCtrl,
						masterIdProp);
				if (filter != null) {
					// For a repeated model column, the value is taken back out of the built filter
					// so custom match plugins can contribute their own transformed values, e.g.
					// rows giving 10 and {11,12} collect into {10,11,12}.
					if (repeatModelColSet.contains(modelcol)) {
						sourceValue = filter.getValue();
						Set<Object> filterValue = matchColValueMap.getOrDefault(modelcol, new HashSet<>(0));
						if (sourceValue instanceof Set) {
							filterValue.addAll((Set<?>)sourceValue);
						} else {
							filterValue.add(sourceValue);
						}
						matchColValueMap.put(modelcol, filterValue);
					} else if (matchFilter == null) {
						matchFilter = filter;
					} else {
						matchFilter.and(filter);
					}
				}
				// The merged value already covers every row, so later rows would only repeat the
				// same condition.
				if (isMergeSourceValue) {
					break;
				}
			}
		}
		// Each collected column adds one "in" condition ANDed onto the rest, after all
		// non-repeated conditions.
		if (matchColValueMap != null && matchColValueMap.size() > 0) {
			for (Map.Entry<String, Set<Object>> matchColValue : matchColValueMap.entrySet()) {
				if (matchFilter == null) {
					matchFilter = new QFilter(matchColValue.getKey(), "in", matchColValue.getValue());
				} else {
					matchFilter.and(matchColValue.getKey(), "in", matchColValue.getValue());
				}
			}
		}
		return matchFilter;
	}

	/**
	 * 构建条件分组匹配过滤器
	 *
	 * @param conditionGroupEntryEntity
	 * @param parseRuleDo
	 * @param conditionType
	 * @return
	 */
	private static QFilter buildConditionGroupEntryFilter(DynamicObjectCollection conditionGroupEntryEntity,
			DynamicObject parseRuleDo, String conditionType) {
		DataEntityPropertyCollection rebateModelProperties = getRebateModelProperties(parseRuleDo);
		DynamicObjectCollection matchEntryEntity = parseRuleDo
				.getDynamicObjectCollection("entryentity");
		QFilter matchFilter = null;
		//判断是否出现条件标识相同，且匹配模式均为等于或包含
		Set<String> repeatModelColSet = getRepeatModelColSet(matchEntryEntity);
		// Values from group rows with logicrelation "1" collect into an "in" condition per
		// repeated model column, and values from rows with "0" collect into a "not in" condition.
		Map<String, Set<Object>> repeatColValueMap = new HashMap<>(matchEntryEntity.size());
		Map<String, Set<Object>> repeatColExcValueMap = new HashMap<>(matchEntryEntity.size());
		DataEntityPropertyCollection entryProperties = conditionGroupEntryEntity.get(0).getDataEntityType()
				.getProperties();
		for (DynamicObject matchEntry : matchEntryEntity) {
			String conditiontype = matchEntry.getString("conditiontype");
			if (!StringUtils.equals(conditiontype, conditionType)) {
				continue;
			}
			String modelcol = matchEntry.getString("modelcol");
			String sourceCol = matchEntry.getString("policycol");
			String matchMode = matchEntry.getString("matchmode");
			//是否存在条件分组字段
			if (!entryProperties.containsKey(sourceCol) && !sourceCol.contains(".")) {
				continue;
			}
			IDataEntityProperty modelProp = rebateModelProperties.get(modelcol);
			boolean isCheckBaseDataCtrl = false;
			String masterIdProp = "";
			if (modelProp instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp) modelProp).getBaseEntityId();
				//是否为基础资料已开启权限控制，true—是开启了权限控制
				isCheckBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
				if (isCheckBaseDataCtrl) {
					//获取基础资料主键名称
					masterIdProp = BaseDataServiceHelper.getMasterIdPropName(baseEntityId);
				}
			}
			for (DynamicObject conditionGroupEntry : conditionGroupEntryEntity) {
				Object sourceValue = getSourceValue(conditionGroupEntry, entryProperties, sourceCol, isCheckBaseDataCtrl,
						masterIdProp);
				if (sourceValue == null) {
					continue;
				}
				// logicrelation "0" turns the row into an exclusion: "!=" for single values, or
				// "not in" for multi-select values.
				String qcpStr = matchMode;
				String logicrelation = conditionGroupEntry.getString("logicrelation");
				boolean isEqualsCp = true;
				if (StringUtils.equals(logicrelation, "0")) {
					isEqualsCp = false;
					qcpStr = "!=";
				}
				IDataEntityProperty entryProp = entryProperties.get(sourceCol);
				// For multi-select sources "in"/"not in" replaces the configured mode, keeping the
				// exclusion when logicrelation is "0".
				if (entryProp instanceof MulBasedataProp) {
					qcpStr = "in";
					if (!isEqualsCp) {
						qcpStr = "not in";
					}
				}
				QFilter filter = buildMatchDataEntryFilter(matchEntry, qcpStr, sourceValue, isCheckBaseDataCtrl,
						masterIdProp);
				if (filter == null) {
					continue;
				}
				// Repeated model columns are gathered by logicrelation; a row whose logicrelation
				// is neither "0" nor "1" adds nothing for such a column.
				if (repeatModelColSet.contains(modelcol)) {
					sourceValue = filter.getValue();
					if (StringUtils.equals(logicrelation, "1")) {
						Set<Object> filterValue = repeatColValueMap.getOrDefault(modelcol, new HashSet<>(0));
						if (sourceValue instanceof Set) {
							filterValue.addAll((Set<?>)sourceValue);
						} else {
							filterValue.add(sourceValue);
						}
						repeatColValueMap.put(modelcol, filterValue);
					} else if (StringUtils.equals(logicrelation, "0")) {
						Set<Object> filterValue = repeatColExcValueMap.getOrDefault(modelcol, new HashSet<>(0));
						if (sourceValue instanceof Set) {
							filterValue.addAll((Set<?>)sourceValue);
						} else {
							filterValue.add(sourceValue);
						}
						repeatColExcValueMap.put(modelcol, filterValue);
					}
				} else if (matchFilter == null) {
					matchFilter = filter;
				} else {
					matchFilter.and(filter);
				}
			}
		}
		// Inclusion sets are ANDed on before exclusion sets, each as one condition per model
		// column.
		if (repeatColValueMap != null && repeatColValueMap.size() > 0) {
			for (Map.Entry<String, Set<Object>> colValue : repeatColValueMap.entrySet()) {
				if (matchFilter == null) {
					matchFilter = new QFilter(colValue.getKey(), "in", colValue.getValue());
				} else {
					matchFilter.and(colValue.getKey(), "in", colValue.getValue());
				}
			}
		}
		// Exclusion sets become "not in" conditions, so a value excluded by any group row is
		// rejected.
		if (repeatColExcValueMap != null && repeatColExcValueMap.size() > 0) {
			for (Map.Entry<String, Set<Object>> colExcValue : repeatColExcValueMap.entrySet()) {
				if (matchFilter == null) {
					matchFilter = new QFilter(colExcValue.getKey(), "not in", colExcValue.getValue());
				} else {
					matchFilter.and(colExcValue.getKey(), "not in", colExcValue.getValue());
				}
			}
		}
		return matchFilter;
	}

	/**
	 * Reads the comparable value of a source column from one row: the first value read must be
	 * non-null, a two-part dotted path resolves the child value (or its primary key), a basedata
	 * field yields its primary key or master id, a multi-basedata field a set of ids, and a date
	 * field a date; any other property type yields null.
	 */
	private static Object getSourceValue(DynamicObject dataObject,
			DataEntityPropertyCollection entryProperties, String sourceCol, boolean isCheckBaseDataCtrl,
			String masterIdProp) {
		Object sourceValue = null;
		// A null value here returns null at once, before the dotted path or the property type is
		// examined.
		Object colValue = dataObject.get(sourceCol);
		if (colValue == null) {
			return null;
		}
		// Only paths with exactly two parts are resolved here; other dotted names fall through to
		// the property lookup below.
		if (sourceCol.contains(".")) {
			String[] spProperties = sourceCol.split("\\.");
			if (spProperties != null && spProperties.length == 2) {
				String prop = spProperties[0];
				Object parentValue = dataObject.get(prop);
				if (parentValue instanceof DynamicObject) {
					Object childValue = ((DynamicObject) parentValue).get(spProperties[1]);
					if (childValue != null) {
						if (childValue instanceof DynamicObject) {
							colValue = ((DynamicObject) childValue).getPkValue();
						} else {
							colValue = childValue;
						}
					}
					// When the parent is an object, its child value is returned even if null, in
					// which case the value read above is returned instead.
					return colValue;
				}
			}
		}
		IDataEntityProperty entryProp = entryProperties.get(sourceCol);
		if (entryProp instanceof BasedataProp) {
			DynamicObject basedata = dataObject.getDynamicObject(sourceCol);
			if (basedata != null) {
				// Without control the primary key is used; with control the master id property is
				// read, and an empty property name leaves the value null.
				if (!isCheckBaseDataCtrl) {
					sourceValue = basedata.getPkValue();
				} else if (!StringUtils.isEmpty(masterIdProp)) {
					sourceValue = basedata.get(masterIdProp);
				}
			}
		} else if (entryProp instanceof MulBasedataProp) {
			DynamicObjectCollection mulDatas = dataObject.getDynamicObjectCollection(sourceCol);
			if (!CollectionUtils.isEmpty(mulDatas)) {
				// Each selected item's fbasedataid_id is collected, so duplicates collapse and an
				// empty selection gives null.
				sourceValue = mulDatas.stream().map(x -> x.getLong("fbasedataid_id"))
						.collect(Collectors.toSet());
			}
		} else if (entryProp instanceof DateProp) {
			sourceValue = dataObject.getDate(sourceCol);
		}
		return sourceValue;
	}


	/**
	 * 构建明细数据匹配字段过滤器
	 *
	 * @param matchEntry
	 * @return
	 */
	private static QFilter buildMatchDataEntryFilter(DynamicObject matchEntry, String qcpStr, Object sourceValue,
			boolean isCheckBaseDataCtrl, String masterIdProp) {
		QFilter filter = null;
		String modelCol = matchEntry.getString("modelcol");
		// Controlled basedata is compared by master id, e.g. model column "customer" with master
		// property "masterid" becomes "customer.masterid".
		if (isCheckBaseDataCtrl) {
			modelCol = modelCol + "." + masterIdProp;
		}
		String matchPlugin = matchEntry.getString("matchplugin");
		String matchMode = matchEntry.getString("matchmode");
		// Mode "cus" hands filter building to a plugin instead of using qcpStr.
		if (StringUtils.equals(matchMode, "cus")) {
			Object objService = TypesContainer.getOrRegisterSingletonInstance(matchPlugin);
			// The plugin is obtained as a singleton by the type name in matchplugin and must
			// extend AbstractConditionMatch, otherwise the rule is rejected.
			if (!(objService instanceof AbstractConditionMatch)) {
				throw new KDBizException("插件需要实现AbstractConditionMatchByCtrlStrategy类的buildEntryFilter方法。");
			}
			AbstractConditionMatch condMatch = (AbstractConditionMatch) objService;
			filter = condMatch.buildEntryFilter(modelCol, sourceValue, isCheckBaseDataCtrl);
		} else {
			// All other modes use qcpStr, which callers may have replaced with "in", "!=" or "not
			// in" depending on the source type and logic relation.
			filter = new QFilter(modelCol, qcpStr, sourceValue);
		}

		return filter;
	}

	/**
	 * 查询计算实体
	 *
	 * @param conditionMatchId
	 * @return
	 */
	private static DynamicObjectCollection queryCalEntity(long conditionMatchId) {
		// The calentity fields are read together with the rule, giving one row per
		// calculation-entity entry of the rule.
		String selectFields = "rebatefield,calentity.varcol,calentity.sourceentity,calentity.sourcecol,"
				+ "calentity.sourceentrykey,calentity.sourcecolid";
		QFilter filter = new QFilter("id", "=", conditionMatchId);
		return QueryServiceHelper.query("msrcs_policyparserule", selectFields, filter.toArray());
	}

	/**
	 * 获取表体中重复的条件字段标识，且匹配模式为"="、"in"、"cus"
	 *
	 * @param entryEntity
	 * @return
	 */
	private static Set<String> getRepeatModelColSet(DynamicObjectCollection entryEntity) {
		// An empty set for no entries lets callers test membership without null checks.
		if (CollectionUtils.isEmpty(entryEntity)) {
			return new HashSet<>(0);
		}
		Set<String> repeatColSet = new HashSet<>(entryEntity.size());
		List<String> colLst = new ArrayList<>(entryEntity.size());
		for (DynamicObject entry : entryEntity) {
			String matchCol = entry.getString("modelcol");
			String matchMode = entry.getString("matchmode");
			// The first occurrence of a column is only recorded; a later occurrence counts as
			// repeated only if its own mode is "=", "in" or "cus", e.g. (m1,">") then (m1,"=")
			// marks m1, while (m1,"=") then (m1,">") does not.
			if (!colLst.contains(matchCol) || !(StringUtils.equals(matchMode, "=")
					|| StringUtils.equals(matchMode, "in")
					|| StringUtils.equals(matchMode, "cus"))) {
				colLst.add(matchCol);
				continue;
			}
			// Entries of every condition type are compared together, so a column repeated across
			// types is also marked.
			repeatColSet.add(matchCol);
		}
		return repeatColSet;
	}

	/**
	 * 获取项目范围分录中基础资料、多选基础资料字段合并后的来源值Map
	 *
	 * @param itemClassEntity
	 * @param parseRuleDo
	 * @return
	 */
	private static Map<String, Set<Object>> getMergeSourceValueMap(DynamicObjectCollection itemClassEntity,
			DynamicObject parseRuleDo) {
		// Maps a source column to the union of its values across all item rows; columns that have
		// no value on any row get no entry.
		Map<String, Set<Object>> mergeSourceValueMap = new HashMap<>(0);
		DataEntityPropertyCollection rebateModelProperties = getRebateModelProperties(parseRuleDo);
		DynamicObjectCollection matchEntryEntity = parseRuleDo
				.getDynamicObjectCollection("entryentity");
		DataEntityPropertyCollection entryProperties = itemClassEntity.get(0).getDataEntityType()
				.getProperties();
		for (DynamicObject entry : matchEntryEntity) {
			String modelcol = entry.getString("modelcol");
			String sourceCol = entry.getString("policycol");
			//是否存在政策目标
			if (!entryProperties.containsKey(sourceCol) && !sourceCol.contains(".")) {
				continue;
			}
			IDataEntityProperty modelProp = rebateModelProperties.get(modelcol);
			IDataEntityProperty entryProp = entryProperties.get(sourceCol);
			// Dotted source columns have no property of their own and are skipped, so they are
			// read per row later.
			if (entryProp == null) {
				continue;
			}
			boolean isCheckBaseDataCtrl = false;
			String masterIdProp = "";
			if (modelProp instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp) modelProp).getBaseEntityId();
				//是否为基础资料已开启权限控制，true—是开启了权限控制
				isCheckBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
				if (isCheckBaseDataCtrl) {
					//获取基础资料主键名称
					masterIdProp = BaseDataServiceHelper.getMasterIdPropName(baseEntityId);
				}
			}
			// Single basedata values are added one per row, while multi-basedata sets are
			// flattened into the union, e.g. rows {1} and {1,2} give {1,2}.
			for (DynamicObject itemClassEntry : itemClassEntity) {
				if (entryProp instanceof BasedataProp) {
					Object sourceValue = getSourceValue(itemClassEntry, entryProperties, sourceCol, isCheckBaseDataCtrl,
							masterIdProp);
					if (sourceValue != null) {
						Set<Object> mergeValueSet = mergeSourceValueMap.get(sourceCol);
						if (mergeValueSet == null) {
							mergeValueSet = new HashSet<>();
						}
						mergeValueSet.add(sourceValue);
						mergeSourceValueMap.put(sourceCol, mergeValueSet);
					}
				} else if (entryProp instanceof MulBasedataProp) {
					Object sourceValue = getSourceValue(itemClassEntry, entryProperties, sourceCol, isCheckBaseDataCtrl,
							masterIdProp);
					if (sourceValue != null) {
						Set<Object> mergeValueSet = mergeSourceValueMap.get(sourceCol);
						if (mergeValueSet == null) {
							mergeValueSet = new HashSet<>();
						}
						if (sourceValue instanceof Set) {
							mergeValueSet.addAll((Set<?>) sourceValue);
						} else {
							mergeValueSet.add(sourceValue);
						}
						mergeSourceValueMap.put(sourceCol, mergeValueSet);
					}
				}
			}
		}
		return mergeSourceValueMap;
	}

	/**
	 * Resolves the rebate model's metadata from the rule's rebate schema, throwing with a clear
	 * message when the schema or model is missing.
	 */
	private static DataEntityPropertyCollection getRebateModelProperties(DynamicObject parseRuleDo) {
		DynamicObject rebateSchema = parseRuleDo.getDynamicObject("rebateschema");
		if (rebateSchema == null) {
			throw new KDBizException("返利计算方案对象不能为空。");
		}
		DynamicObject rebateModel = rebateSchema.getDynamicObject("rebatemodel");
		if (rebateModel == null) {
			throw new KDBizException("返利计算模型:属性表元数据不能为空。");
		}
		// Properties are looked up by the model's number, so entry modelcol values must be
		// property names on that entity.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(rebateModel.getString("number"));
		return entityType.getProperties();
	}


}

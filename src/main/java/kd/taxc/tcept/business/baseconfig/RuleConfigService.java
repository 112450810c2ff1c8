/*
 * Turns allocation rule configurations into range-based matching rules, then picks tax sale states
 * by testing a unit's area, average price, total price, plot ratio and signing date against those
 * ranges. loadRuleConfig builds the RulesDto list that getSaleStateByRuleConfig later filters, so
 * it must run first. The remaining methods query the rule config and project share plan entities.
 * They find the one audited, enabled rule for an org and project: the project's own private rule
 * first, else a rule reached through a share plan. They also report which projects already use a
 * private rule or share plan, and read the cost item to fetch type mapping from the chosen rule.
 * Every field is a static constant, so calls share no mutable state.
 */
package kd.taxc.tcept.business.baseconfig;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.common.dto.RulesDto;

/**
 * 分配规则配置
 */
public class RuleConfigService {

    /**
     * 销售面积
     */
    public static final String AREA = "area";
    /**
     * 销售均价
     */
    public static final String PRICE = "price";
    /**
     * 销售总价
     */
    public static final String TOTALPRICE = "totalprice";
    /**
     * 容积率
     */
    public static final String PLOTRATIO = "plotratio";
    /**
     * 最小面积
     */
    public static final String MINAREA = "minarea";
    /**
     * 最大面积
     */
    public static final String MAXAREA = "maxarea";
    /**
     * 最小均价
     */
    public static final String MINPRICE = "minprice";
    /**
     * 最大均价
     */
    public static final String MAXPRICE = "maxprice";
    /**
     * 最小总价
     */
    public static final String MINTOTALPRICE = "mintotalprice";
    /**
     * 最大总价
     */
    public static final String MAXTOTALPRICE = "maxtotalprice";
    /**
     * 最小容积率
     */
    public static final String MINPLOTRATIO = "minplotratio";
    /**
     * 最大容积率
     */
    public static final String MAXPLOTRATIO = "maxplotratio";
    /**
     * 税务销售状态
     */
    public static final String TAXSTATE = "taxstate";

    /**
     * 规则配置分录
     */
    public static final String ENTRYENTITYMAP = "entryentitymap";

    /**
     * Upper bound used in place of a configured maximum of zero, so a zero maximum in practice
     * means no upper limit.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    private static final String TCEPT_RULE_CONFIG = "tcept_rule_config";
    private static final String TCEPT_PROJ_SHARPLAN = "tcept_proj_sharplan";

    /**
     * Builds one RulesDto per row of entryentitymap, keeping row order. Each one gets a range map
     * keyed by AREA, PRICE, TOTALPRICE, PLOTRATIO and SIGNING, the row's tax state, its sale state
     * ids and its selfholdstate value as kszc. An empty entry collection gives an empty list.
     */
    public List<RulesDto> loadRuleConfig(DynamicObject rule) {
        DynamicObjectCollection entryentitymap = rule.getDynamicObjectCollection(RuleConfigService.ENTRYENTITYMAP);
        List<RulesDto> list = new ArrayList<>();
        for (DynamicObject object : entryentitymap) {
            Map<String, Range> map = new HashMap<>(16);
            // Each numeric range excludes its minimum and includes its maximum (see getRange). For
            // example, min 60 and max 90 accept 85 and 90 but not 60.
            map.put(AREA, getRange(object.getBigDecimal(MINAREA), object.getBigDecimal(MAXAREA)));
            map.put(PRICE, getRange(object.getBigDecimal(MINPRICE), object.getBigDecimal(MAXPRICE)));
            map.put(TOTALPRICE, getRange(object.getBigDecimal(MINTOTALPRICE), object.getBigDecimal(MAXTOTALPRICE)));
            map.put(PLOTRATIO, getRange(object.getBigDecimal(MINPLOTRATIO), object.getBigDecimal(MAXPLOTRATIO)));
            // Either signing date may be unset; getRangeDate leaves that side open.
            map.put(SIGNING, getRangeDate(object.getDate("signingstart"), object.getDate("signingend")));
            RulesDto rulesDto = new RulesDto();
            rulesDto.setTaxState(object.getString(TAXSTATE));
            rulesDto.setMap(map);
            // Keeps the fbasedataid_id of each selected sale state. getSaleStateByRuleConfig
            // checks xsytId against these ids.
            rulesDto.setSalestateIds(object.getDynamicObjectCollection("salestate").stream().map(salestate -> salestate.getLong("fbasedataid_id")).collect(Collectors.toList()));
            rulesDto.setKszc(object.getString("selfholdstate"));
            list.add(rulesDto);
        }
        return list;
    }

    /**
     * 根据规则配置获取销售状态
     *
     * @param xsytId
     * @param kszc
     * @param qyrq
     * @param conditions
     * @param area
     * @param totalprice
     * @param price
     * @param plotratio
     * @return
     */
    public List<String> getSaleStateByRuleConfig(Long xsytId, String kszc, Date qyrq, List<RulesDto> conditions, BigDecimal area, BigDecimal totalprice,BigDecimal price, BigDecimal plotratio) {
        // First keeps the rules whose sale state ids contain xsytId and whose kszc equals the
        // given kszc. It then tests the measured values against each rule's ranges. The result
        // holds the tax state of every rule that passes, in rule order. It may be empty or hold
        // the same state more than once.
        return conditions.stream().filter(rulesDto -> rulesDto.getSalestateIds().contains(xsytId))
                .filter(rulesDto -> rulesDto.getKszc().equals(kszc))
                .filter(rulesDto -> {
                    Map<String, Range> map = rulesDto.getMap();
                    // A null area, price or total price rejects every rule. A null signing date
                    // accepts any signing range, and so does a null or zero plot ratio (none known).
                    boolean areaMatches = area != null ? map.get(AREA).test(area) : false;
                    boolean priceMatches = price != null ? map.get(PRICE).test(price) : false;
                    boolean totalPriceMatches = totalprice != null ? map.get(TOTALPRICE).test(totalprice) : false;
                    boolean signingMatches = qyrq != null ? map.get(SIGNING).test(qyrq) : true;
                    boolean plotRatioMatches = plotratio != null && plotratio.signum() != 0 ? map.get(PLOTRATIO).test(plotratio) : true;
                    return areaMatches
                            && priceMatches
                            && totalPriceMatches
                            && signingMatches
                            && plotRatioMatches;
                }).map(rulesDto -> rulesDto.getTaxState()).collect(Collectors.toList());
    }

    /**
     * Builds a range that is open at min and closed at max. A max that compares equal to zero
     * becomes MAX_VALUE. compareTo is used so that 0.00 also counts as zero, which
     * BigDecimal.equals would not do because it compares scale. For example, min 0 and max 0 give
     * (0, MAX_VALUE], which accepts any positive value but not 0. Guava throws
     * IllegalArgumentException when min is greater than max.
     */
    private Range<BigDecimal> getRange(BigDecimal min, BigDecimal max) {
        return Range.openClosed(min, BigDecimal.ZERO.compareTo(max) == 0 ? MAX_VALUE : max);
    }


    /**
     * 签约日期
     */
    public static final String SIGNING = "signing";
    /**
     * Set dates are inclusive bounds, and a missing date leaves that side unbounded. For example,
     * only an end date of the 30th accepts every date up to and including the 30th. With both
     * dates set and start after end, Range.closed throws IllegalArgumentException.
     */
    private Range<Date> getRangeDate(Date min, Date max) {
        if (min == null && max != null) {
            return Range.atMost(max);
        } else if (min != null && max == null) {
            return Range.atLeast(min);
        } else if (min == null && max == null) {
            return Range.all();
        } else {
            return Range.closed(min, max);
        }
    }



    /**
     * 查询应用项目 税务销售类型
     */
    public String queryProjectSwytflByPk(Long pk) {
        // With a pk, loads the rule config and returns TaxProjectDataService's classification for
        // its project. A null pk returns "1".
        if (pk != null) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(pk, TCEPT_RULE_CONFIG);
            long projectid = rule.getLong("project.id");
            return TaxProjectDataService.queryProjectSwqsytfl(projectid);
        }
        return "1";
    }

    /**
     * 查询全部生效可用的 共享配置 id
     */
    public List<Object> queryAllSharePks(Long orgid) {
        // Selects rule configs of the org with ruletype "public", status "C" and enable "1", and
        // returns their raw id values.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", "public");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "id", new QFilter[]{orgFilter, ruleTypeFilter, statusFilter, enableFilter});
        return query.stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * 是否已存在 项目下的 该模式参数设置
     */
    public boolean isExists(Long orgid, Long projectId, String ruleType) {
        // Matches on org, project and rule type only, so a saved rule counts whatever its status
        // or enable flag.
        QFilter q1 = new QFilter("org", "=", orgid);
        QFilter q2 = new QFilter("project", "=", projectId);
        QFilter q3 = new QFilter("ruletype", "=", ruleType);
        return QueryServiceHelper.exists(TCEPT_RULE_CONFIG, new QFilter[]{q1, q2, q3});
    }

    /**
     * 获取费用类型与取数方式映射
     */
    public Map<String, String> getFetchMapping(Long orgid, Long projectId) {
        // Uses the rule chosen by queryOneFitRuleByProject. It maps each trimmed, non-empty
        // costitemname to its fetchtype. Trimmed names must be distinct, because Collectors.toMap
        // throws IllegalStateException on a repeated key. If no rule fits, the result is an empty
        // map.
        DynamicObject object = queryOneFitRuleByProject(orgid, projectId);
        if (object != null) {
            return object.getDynamicObjectCollection("entryentityfetch").stream().filter(entry -> StringUtil.isNotEmpty(entry.getString("costitemname"))).collect(Collectors.toMap(entry -> entry.getString("costitemname").trim(), entry -> entry.getString("fetchtype")));
        }
        return new HashMap<>(16);
    }

    /**
     * 检查当前可使用规则 被哪些 项目使用
     */
    public Map<Long, String> existUsableRuleByProject(List<Long> projectids, Long sharplanid) {
        // Maps project id to name for the given projects. It first adds projects that have an
        // enabled private rule, then projects listed in share plans. A project found twice keeps
        // the share plan's name, since the later put overwrites.
        Map<Long, String> hashMap = new HashMap<>();
        QFilter projectFilter = new QFilter("project", "in", projectids);
        QFilter ruleTypeFilter = new QFilter("ruletype", "in", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "project.id projectid,project.name projectname", new QFilter[]{ruleTypeFilter, projectFilter, enableFilter});
        for (DynamicObject dynamicObject : query) {
            hashMap.put(dynamicObject.getLong("projectid"), dynamicObject.getString("projectname"));
        }
        QFilter shareProFilter = new QFilter("projectentity.project", "in", projectids);
        // Leaves out the share plan whose id is sharplanid, so its own project rows are not
        // reported.
        if (sharplanid != null) {
            shareProFilter.and("id", "!=", sharplanid);
        }
        DynamicObjectCollection queryShare = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "projectentity.project.id projectid,projectentity.project.name projectname", new QFilter[]{shareProFilter, shareProFilter});
        for (DynamicObject dynamicObject : queryShare) {
            hashMap.put(dynamicObject.getLong("projectid"), dynamicObject.getString("projectname"));
        }
        return hashMap;
    }

    /**
     * 检查当前可使用规则 被哪些 项目使用
     */
    public Map<Long, String> existUsableRule(Set<Long> orgIds, Long sharplanid) {
        // Works like existUsableRuleByProject but is scoped by org. It gathers enabled private
        // rules of any of the orgs, then share plan projects belonging to those orgs.
        Map<Long, String> hashMap = new HashMap<>();
        QFilter ruleTypeFilter = new QFilter("ruletype", "in", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "project.id projectid,project.name projectname", new QFilter[]{orgFilter, ruleTypeFilter, enableFilter});
        for (DynamicObject dynamicObject : query) {
            hashMap.put(dynamicObject.getLong("projectid"), dynamicObject.getString("projectname"));
        }
        // Only share plan rows for projects not already found among private rules are added.
        // Projects already collected keep the name from the rule config query.
        QFilter shareProFilter = new QFilter("projectentity.project", "not in", hashMap.keySet());
        if (sharplanid != null) {
            shareProFilter.and("id", "!=", sharplanid);
        }
        QFilter shareOrgFilter = new QFilter("orgentity.org", "in", orgIds);
        DynamicObjectCollection queryShare = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "projectentity.project.id projectid,projectentity.project.name projectname", new QFilter[]{shareProFilter, shareOrgFilter});
        for (DynamicObject dynamicObject : queryShare) {
            hashMap.put(dynamicObject.getLong("projectid"), dynamicObject.getString("projectname"));
        }
        return hashMap;
    }

    /**
     * 某个项目 某个组织 与之适配的 唯一且可用的 分配规则
     */
    public DynamicObject queryOneFitRuleByProject(Long orgId, Long projectid) {
        // Looks for the org's own private rule for the project with status "C" and enable "1". If
        // there is none, it takes the rule ids of share plans that cover both the org and the
        // project, and picks one of those rules that is also audited and enabled. The full object
        // is loaded by id; if nothing matches, the result is null.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter proFilter = new QFilter("project", "=", projectid);
        QFilter ruleFilter = new QFilter("ruletype", "in", "private");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFiler = new QFilter("enable", "=", "1");
        DynamicObject queryOne = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id", new QFilter[]{orgFilter, ruleFilter, proFilter, statusFilter, enableFiler});
        Long resultPk = null;
        if (queryOne != null) {
            resultPk = queryOne.getLong("id");
        } else {
            QFilter shareOrgFilter = new QFilter("orgentity.org", "=", orgId);
            QFilter shareProFilter = new QFilter("projectentity.project", "=", projectid);
            // statusFilter and enableFiler are reused here, so the share plan itself must also be
            // audited and enabled.
            DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "ruleentity.rule ruleid", new QFilter[]{shareOrgFilter, shareProFilter, statusFilter, enableFiler});
            List<Long> ruleid = query.stream().map(row -> row.getLong("ruleid")).collect(Collectors.toList());
            QFilter ids = new QFilter("id", "in", ruleid);
            QFilter ruleStatusFilter = new QFilter("status", "=", "C");
            QFilter ruleEnableFiler = new QFilter("enable", "=", "1");
            DynamicObject queryRule = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id", new QFilter[]{ids, ruleStatusFilter, ruleEnableFiler});
            resultPk = queryRule != null ? queryRule.getLong("id") : null;
        }
        // Both branches only settle the id; the full rule is loaded once, here.
        if (resultPk != null) {
            return BusinessDataServiceHelper.loadSingle(resultPk, TCEPT_RULE_CONFIG);
        }
        return null;
    }
}

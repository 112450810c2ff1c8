/*
 * Lists, for four cost split forms, how each field on the opened form corresponds to a field on
 * the bill. Every constant holds the form key, the form field key, the bill field key and a
 * directMap flag. getAllConvertColumnByForm selects one form's constants in declaration order for
 * the caller to convert columns with.
 */
package kd.taxc.tcept.common.constant;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 单据字段到成本分摊打开界面字段映射枚举
 */
public enum CostSplitFieldMappingEnum {
    // 1、tcept_cost_split_peri_rat
    CBFTBLFQJ_ROWID("tcept_cost_split_peri_rat", "rowid", "rowid", true),
    /**
     * On the two split ratio forms the form and bill keys are identical. On the two split table
     * forms the row and cost item keys differ, as rowid against rowid2.
     */
    CBFTBLFQJ_CBXM("tcept_cost_split_peri_rat", "costitem", "costitem", true),
    CBFTBLFQJ_CBFTFF("tcept_cost_split_peri_rat", "costsplitmethod", "costsplitmethod", true),
    CBFTBLFQJ_JS("tcept_cost_split_peri_rat", "basenum", "basenum", false),
    CBFTBLFQJ_BL("tcept_cost_split_peri_rat", "splitrate", "splitrate", false),
    // 2、tcept_cost_split_taxt_rat
    CBFTBLFSWYT_ROWID("tcept_cost_split_taxt_rat", "id", "id", true),
    CBFTBLFSWYT_CBXM("tcept_cost_split_taxt_rat", "costitem1", "costitem1", true),
    CBFTBLFSWYT_QSFQ("tcept_cost_split_taxt_rat", "clearterm1", "clearterm1", true),
    CBFTBLFSWYT_CBFTFF("tcept_cost_split_taxt_rat", "costsplitmethod1", "costsplitmethod1", true),
    CBFTBLFSWYT_JS1("tcept_cost_split_taxt_rat", "basenum1", "basenum1", true),
    CBFTBLFSWYT_BL1("tcept_cost_split_taxt_rat", "splitrate1", "splitrate1", true),
    CBFTBLFSWYT_JS2("tcept_cost_split_taxt_rat", "basenum2", "basenum2", true),
    CBFTBLFSWYT_BL2("tcept_cost_split_taxt_rat", "splitrate2", "splitrate2", true),
    CBFTBLFSWYT_JS3("tcept_cost_split_taxt_rat", "basenum3", "basenum3", true),
    CBFTBLFSWYT_BL3("tcept_cost_split_taxt_rat", "splitrate3", "splitrate3", true),
    CBFTBLFSWYT_JS4("tcept_cost_split_taxt_rat", "basenum4", "basenum4", true),
    CBFTBLFSWYT_BL4("tcept_cost_split_taxt_rat", "splitrate4", "splitrate4", true),
    CBFTBLFSWYT_JS("tcept_cost_split_taxt_rat", "basenum0", "basenum0", true),
    CBFTBLFSWYT_BL("tcept_cost_split_taxt_rat", "splitrate0", "splitrate0", true),
    // 3、tcept_cost_split_table_fqj
    CBFTBFQJ_ROWID("tcept_cost_split_table_fqj", "rowid", "rowid2", true),
    CBFTBFQJ_CBXM("tcept_cost_split_table_fqj", "costitem", "costitem2", true),
    /**
     * A bill key can be a dotted path, here the name property under costitem2.
     */
    CBFTBFQJ_CBXMMC("tcept_cost_split_table_fqj", "costitemname", "costitem2.name", true),
    /**
     * The amount columns of this form carry directMap false, unlike its row and cost item columns.
     */
    CBFTBFQJ_HSJE("tcept_cost_split_table_fqj", "taxamount", "hsje", false),
    CBFTBFQJ_BHSJE("tcept_cost_split_table_fqj", "notaxamount", "bhsje", false),
    // 4、tcept_cost_split_table_fswyt
    CBFTBFSWYT_ROWID("tcept_cost_split_table_fswyt", "rowid1", "rowid3", true),
    CBFTBFSWYT_CBXM("tcept_cost_split_table_fswyt", "costitem1", "costitem3", true),
    CBFTBFSWYT_CBXMMC("tcept_cost_split_table_fswyt", "costitemname1", "costitem3.name", true),
    CBFTBFSWYT_PTZZHSJE("tcept_cost_split_table_fswyt", "ptzztaxamount", "ptzztaxamount", false),
    CBFTBFSWYT_PTZZBHSJE("tcept_cost_split_table_fswyt", "ptzznotaxamount", "ptzznotaxamount", false),
    CBFTBFSWYT_FPTZZHSJE("tcept_cost_split_table_fswyt", "fptzztaxamount", "fptzztaxamount", false),
    CBFTBFSWYT_FPTZZBHSJE("tcept_cost_split_table_fswyt", "fptzznotaxamount", "fptzznotaxamount", false),
    CBFTBFSWYT_QTLXFCHSJE("tcept_cost_split_table_fswyt", "qtlxfctaxamount", "qtlxfctaxamount", false),
    CBFTBFSWYT_QTLXFCBHSJE("tcept_cost_split_table_fswyt", "qtlxfcnotaxamount", "qtlxfcnotaxamount", false),
    CBFTBFSWYT_FQSYTHSJE("tcept_cost_split_table_fswyt", "fqsyttaxamount", "fqsyttaxamount", false),
    CBFTBFSWYT_FQSYTBHSJE("tcept_cost_split_table_fswyt", "fqsytnotaxamount", "fqsytnotaxamount", false),
    ;

    /**
     * showFormKey is the only field the lookup filters on; it must match the form id exactly,
     * including case, because String.equals is used.
     */
    private String showFormKey;
    private String formFieldKeyPreffix;
    private String billFieldKey;
    /**
     * Defaults to false, and the three-argument constructor leaves it that way.
     */
    private boolean directMap = false;

    CostSplitFieldMappingEnum(String showFormKey, String formFieldKeyPreffix, String billFieldKey) {
        this.showFormKey = showFormKey;
        this.formFieldKeyPreffix = formFieldKeyPreffix;
        this.billFieldKey = billFieldKey;
    }

    CostSplitFieldMappingEnum(String showFormKey, String formFieldKeyPreffix, String billFieldKey, boolean directMap) {
        this.showFormKey = showFormKey;
        this.formFieldKeyPreffix = formFieldKeyPreffix;
        this.billFieldKey = billFieldKey;
        this.directMap = directMap;
    }

    /**
     * The comparison is showFormKey.equals(formId), so a null or unknown formId yields an empty
     * list, never null. For example, tcept_cost_split_table_fqj returns its five constants, ROWID
     * through BHSJE, in declared order.
     */
    public static List<CostSplitFieldMappingEnum> getAllConvertColumnByForm(String formId) {
        return Arrays.stream(CostSplitFieldMappingEnum.values())
                .filter(item -> item.showFormKey.equals(formId)).collect(Collectors.toList());
    }

    public boolean isDirectMap() {
        return directMap;
    }

    public String getShowFormKey() {
        return showFormKey;
    }

    public String getFormFieldKeyPreffix() {
        return formFieldKeyPreffix;
    }

    public String getBillFieldKey() {
        return billFieldKey;
    }
}

/*
 * Answers the common tax-prediction extension hook through one shared instance by delegating to
 * plugins registered under a fixed key. Each call builds a new plugin proxy, asks only the first
 * plugin found, and returns false when no plugin is registered.
 */
package kd.taxc.tcept.business.ext.proxy;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.extpoint.ITaxPredicationExtService;

/**
 * 预测公共代理类
 *
 */
public class TaxPredicationService implements ITaxPredicationExtService {


    /**
     * Key that PluginProxy uses to find implementations of the extension interface.
     */
    public final static String TCEPT_COMMON_EXTPLUGIN = "TAXC_TCEPT_COMMON_EXTPLUGIN";

    private static TaxPredicationService instance = new TaxPredicationService();

    private TaxPredicationService() {
    }


    public static TaxPredicationService getInstance() {
        return instance;
    }


    private List<ITaxPredicationExtService> getCommonExtServices() {
        PluginProxy<ITaxPredicationExtService> pluginProxy = PluginProxy.create(ITaxPredicationExtService.class, TCEPT_COMMON_EXTPLUGIN);
        List<ITaxPredicationExtService> commonExtServices = pluginProxy.getPlugins();
        return commonExtServices;
    }


    /**
     * 插件代理，只取第一个插件的结果
     */
    @Override
    public Boolean isNeedDjdjmethodRow() {
         List<ITaxPredicationExtService> commonExtServices = getCommonExtServices();
        // With two plugins registered, only the first one is asked and the second is ignored.
        if (EmptyCheckUtils.isNotEmpty(commonExtServices)) {
            return commonExtServices.get(0).isNeedDjdjmethodRow();
        }
        return Boolean.FALSE;
    }

}

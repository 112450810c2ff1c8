/*
 * Maps each bill number to the IDeskMeasureService that handles it, behind one shared factory
 * instance. loadServices fills the map from two sources in order: the seven built-in services,
 * then every plugin registered under the TCEPT_DESK_SERVICE_EXTPLUGIN extension point. Because
 * plugins are put second, a plugin with the same bill number replaces the built-in one. getFactory
 * runs a load while the map is empty, and getService runs another whenever the requested bill is
 * missing.
 */
package kd.taxc.tcept.business.statistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.measure.LandValueTaxLiquCalcService;
import kd.taxc.tcept.business.measure.PreLandMeasureService;

/**
 * @Description 台账测算服务工厂方法类
 */
public class DeskMeasureServiceFactory {
	
	/**
	 * 台账测算服务工厂类公共扩展点
	 */
	public final static String TCEPT_DESK_SERVICE_EXTPLUGIN = "TCEPT_DESK_SERVICE_EXTPLUGIN";
	
	/**
     * serviceMap
     */
    private Map<String, IDeskMeasureService> serviceMap = Collections.synchronizedMap(new LinkedHashMap<>());
	
	/**
	 * Created eagerly; loadServices writes into this instance's map directly, so all callers share
	 * one registry.
	 */
	private static DeskMeasureServiceFactory factory = new DeskMeasureServiceFactory();
	
	/**
	 * 单例取工厂
	 * @return 单例服务工厂
	 */
	public static DeskMeasureServiceFactory getFactory() {
		
		// Map emptiness is the only "loaded" flag: if no service yields a non-empty bill number,
		// the map stays empty and each call loads again.
		if (factory.getServiceMap().isEmpty()) {
			loadServices();
        }
		
        return factory;
	}
	
	/**
	 * 填充各业务单据对应的处理服务类
	 */
	private static void loadServices() {
		
		IDeskMeasureService[] defaultServices = getDefaultService();
		List<IDeskMeasureService> commonExtService = getCommonExtServices();
		
        // Services whose bill number StringUtil.isNotEmpty rejects are skipped. A put on a key
        // already present replaces its value, which is how later plugins override built-ins.
        for (IDeskMeasureService defaultService : defaultServices) {
            if (StringUtil.isNotEmpty(defaultService.getBillNumber())){
                factory.getServiceMap().put(defaultService.getBillNumber(), defaultService);
            }
        }
        for (IDeskMeasureService defaultService : commonExtService) {
            if (StringUtil.isNotEmpty(defaultService.getBillNumber())){
            	factory.getServiceMap().put(defaultService.getBillNumber(), defaultService);
            }
        }
        
	}
	
	/**
	 * 获取默认服务实现清单
	 * @return 默认业务处理服务实现
	 */
	private static IDeskMeasureService[] getDefaultService() {
		// Returns fresh instances on each call, so every reload replaces the map values with new
		// service objects.
		return new IDeskMeasureService[]{ 
				new IncomeDraftService(),
				new QiTaAdjustDraftService(),
				new IncomeAdjustDraftService(),
				new CostAdjustDraftService(),
				new CostSplitDraftService(),
				new LandValueTaxLiquCalcService(),
				new PreLandMeasureService()
				};
	}
	
	/**
	 * 获取所有公共扩展业务服务清单
	 * @return 所有公共业务扩展处理服务
	 */
	private static List<IDeskMeasureService> getCommonExtServices() {
		PluginProxy<IDeskMeasureService> pluginProxy = PluginProxy.create(IDeskMeasureService.class, TCEPT_DESK_SERVICE_EXTPLUGIN);
        return pluginProxy.getPlugins();
	}
	
	/**
	 * 取某业务单据对应的处理实现
	 * @param bill 业务单据标识
	 * @return 业务处理服务
	 */
	public IDeskMeasureService getService(String bill) {
		// A miss reloads both sources, which picks up plugins not present before; if the bill is
		// still absent, the map returns null and so does this method.
		if (!serviceMap.containsKey(bill)) {
			loadServices();
		}
        return serviceMap.get(bill);
	}
	
	private Map<String, IDeskMeasureService> getServiceMap(){
		return this.serviceMap;
	}
}

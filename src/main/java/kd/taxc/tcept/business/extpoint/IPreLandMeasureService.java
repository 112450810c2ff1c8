package kd.taxc.tcept.business.extpoint;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 土增税服务
 *
 */

@SdkPublic(scriptName = "预缴土增税底稿计算")
public interface IPreLandMeasureService {


    /**
     * 销售状态列
     */
    List<String> getSaleStateColumns();
}

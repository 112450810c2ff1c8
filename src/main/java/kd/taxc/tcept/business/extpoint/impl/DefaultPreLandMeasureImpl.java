/*
 * Default pre-land measurement service that declares no sale-state columns, returning a new empty
 * list on each call.
 */
package kd.taxc.tcept.business.extpoint.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.tcept.business.extpoint.IPreLandMeasureService;

/**
 * @desc: 土增税服务接口默认实现
 *
 **/

public class DefaultPreLandMeasureImpl implements IPreLandMeasureService {
    @Override
    public List<String> getSaleStateColumns() {
        return new ArrayList<>();
    }
}

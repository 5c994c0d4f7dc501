// Stand-in for the vivo union SDK (sign-in and billing); the vivo service is not here.
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orderResultInfos);
}

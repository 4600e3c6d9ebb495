/*
 * Lowers the remaining percentage (rp) of each consumable in the product info, at most once every
 * 24 hours per consumable. An auto policy caps rp from the pressure difference of its fresh-air
 * device. It zeroes rp when that device's property named by the consumable's subType reads false.
 * A nature policy subtracts a share weighted by the current month. Each change goes through
 * uploadData, which posts it on the event bus and saves the product info to disk. matches selects
 * this policy only while the system switch is on.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * Consumables depletion strategy
 */
public class SuppliesPolicy extends Policy {
    @Override
    public boolean matches(PolicyMode policyMode) {
        return policyMode.getType().equals(PolicyType.SUPPLIES) && getCurrentSysSwitch();
    }

    /**
     * Static, so every instance shares it; maps a supply id to the epoch milliseconds of its last
     * run.
     */
    private final static HashMap<String, Long> timeStampsMap = new HashMap<String, Long>();

    @Override
    public Object process(PolicyMode policyMode) {
        try {
            Map<String, Device> devices = getFreshAirController().getDevices();
            ReallinksEventBus.getProductInfo().getSupplies().forEach(supplyItem -> {
                String cid = supplyItem.getId();
                String st = supplyItem.getSubType();
                // A supply seen for the first time runs at once, and afterwards only after
                // 86,400,000 ms (24 hours). The stamp is taken before the rp check, so a supply
                // skipped below still uses up its day.
                if (timeStampsMap.get(cid) == null) {
                    timeStampsMap.put(cid, System.currentTimeMillis());
                } else {
                    if (System.currentTimeMillis() - timeStampsMap.get(cid) < 24 * 60 * 60 * 1000) {
                        return;
                    }
                    timeStampsMap.put(cid, System.currentTimeMillis());
                }

                if (supplyItem.getRp() <= 0) {
                    return;
                }

                // Every auto entry's fresh-air switch must exist and be on, or the whole supply is
                // skipped until its next day. An auto entry without a td ends this check, so later
                // auto entries go unchecked.
                for (Map<String, Object> item : supplyItem.getPolicy()) {
                    if (!Objects.equals("auto", item.get("type"))) {
                        continue;
                    }

                    if (Objects.isNull(item.get("td")) || Strings.isNullOrEmpty((String) item.get("td"))) {
                        break;
                    }

                    String td = (String) item.get("td");
                    if (!((FreshAirController) getFreshAirController()).getSwitchState(td).isPresent()) {
                        return;
                    }
                    if (!((FreshAirController) getFreshAirController()).getSwitchState(td).get()) {
                        return;
                    }
                }

                supplyItem.getPolicy().forEach(subItem -> {
                    // rp is read again for each entry, so a change made by one entry is seen by
                    // the entries after it.
                    double rp = supplyItem.getRp();
                    if (rp <= 0) {
                        return;
                    }
                    String t = (String) subItem.get("type");
                    // Only entries whose state is true run; a missing state cannot be unboxed, and
                    // the exception ends the pass through the outer catch.
                    if (!(Boolean) subItem.get("state")) {
                        return;
                    }
                    switch (t) {
                        case "auto":
                            if (Objects.isNull(subItem.get("td")) || Strings.isNullOrEmpty((String) subItem.get("td"))) {
                                return;
                            }
                            Device device = devices.get((String) subItem.get("td"));
                            if (device == null) {
                                return;
                            }
                            // When the device has a property named by the supply's subType and it
                            // reads false, rp is set to 0 and uploaded, and the pressure caps are
                            // skipped.
                            if (device.getPropertyMetadataWithId(st).isPresent()) {
                                AtomicBoolean onoff = new AtomicBoolean(true);
                                device.getPropertyMetadataWithId(st).ifPresent(temp -> {
                                    if (temp.getValue() == null) {
                                        return;
                                    }

                                    if (!(Boolean) temp.getValue()) {
                                        onoff.set(false);
                                        supplyItem.setRp(0);
                                        uploadData(cid, supplyItem.getRp()); // upload components change
                                    }
                                });

                                if (!onoff.get()) {
                                    return;
                                }
                            }

                            if (!device.getPropertyMetadataWithId("sysHighPressure").isPresent()) {
                                return;
                            }

                            if (!device.getPropertyMetadataWithId("sysLowPressure").isPresent()) {
                                return;
                            }

                            Object high_pre = device.getPropertyMetadataWithId("sysHighPressure").get().getValue();
                            Object low_pre = device.getPropertyMetadataWithId("sysLowPressure").get().getValue();
                            if (high_pre == null || low_pre == null) {
                                return;
                            }

                            // The difference is truncated to an int: high 12.7 and low 4.2 give 8,
                            // which caps an rp of 75 at 30; a difference of 5 caps an rp of 80 at
                            // 60. An rp already under its cap is left as is and nothing is
                            // uploaded.
                            int diffPre = Math.abs(new BigDecimal(String.valueOf(high_pre)).subtract(new BigDecimal(String.valueOf(low_pre))).intValue());
                            boolean isBreak = false;
                            if (diffPre >= 8 && rp > 30) {
                                supplyItem.setRp(30.0);
                                isBreak = true;
                            } else if (diffPre >= 3 && rp > 60) {
                                supplyItem.setRp(60.0);
                                isBreak = true;
                            }

                            if (isBreak) {
                                uploadData(cid, supplyItem.getRp()); // upload components change
                            }
                            break;
                        case "nature":
                            // Here td must be an integer, later the divisor of 100; each et entry
                            // holds start and end months (1 to 12 after the +1 below) and a weight
                            // wei.
                            int num = (int) subItem.get("td");
                            int nowMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                            double per = 0.0;
                            for (LinkedHashMap<String, Object> it : (ArrayList<LinkedHashMap<String, Object>>) subItem.get("et")) {
                                int tstart = (int) it.get("start");
                                int tend = (int) it.get("end");
                                double wei = new BigDecimal(String.valueOf(it.get("wei"))).doubleValue();
                                // A range whose start is after its end wraps past December. Start
                                // 11 and end 2 cover 12 - 11 + 2 + 1 = 4 months, or 120 days. So a
                                // wei of 40 takes 0.333 a day, and an rp of 50 becomes 49.7 after
                                // half-up rounding.
                                if (tstart > tend) {
                                    double min_per = wei / ((12 - tstart + tend + 1) * 30);
                                    if (nowMonth >= tstart || nowMonth <= tend) {
                                        rp = rp - min_per <= 0.0 ? 0.0 : rp - min_per;
                                        rp = new BigDecimal(rp).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                        supplyItem.setRp(rp);
                                        uploadData(cid, rp);
                                        // Only the first range containing the current month is
                                        // applied; the return ends this entry, not the supply.
                                        return;
                                    }
                                } else {
                                    double min_per = wei / ((tend - tstart + 1) * 30);
                                    if (nowMonth >= tstart && nowMonth <= tend) {
                                        rp = rp - min_per <= 0.0 ? 0.0 : rp - min_per;
                                        rp = new BigDecimal(rp).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                        supplyItem.setRp(rp);
                                        uploadData(cid, rp);
                                        return;
                                    }
                                }
                                per += wei;
                            }
                            BigDecimal total = new BigDecimal(100);
                            BigDecimal dec_num = new BigDecimal(num);
                            // When no range contains the month, 100 / td (two decimals) is scaled
                            // by the weight share outside all ranges. Example: td 180 and weights
                            // summing to 60 give 0.56 * 0.4 = 0.224, so rp 50 becomes 49.8. rp is
                            // floored at 0.
                            BigDecimal dec_per = total.divide(dec_num, 2, RoundingMode.HALF_UP).multiply(new BigDecimal((100 - per) * 0.01));
                            rp = rp - dec_per.doubleValue() <= 0.0 ? 0.0 : rp - dec_per.doubleValue();

                            rp = new BigDecimal(rp).setScale(1, RoundingMode.HALF_UP).doubleValue();
                            supplyItem.setRp(rp);
                            uploadData(cid, rp);
                            break;
                        default:
                            XLog.e("supplies don't support this type->" + t);
                    }


                });
            });
        } catch (Exception exp) {
            // Supplies not yet reached have no new stamp, so they are tried again on the next
            // call.
            XLog.e("suppliesPolicy process exception->", exp);
            return true;
        }
        return true;
    }

    /**
     * Upload data
     *
     * @param cid supplies id
     * @param up  remaining value
     */
    private void uploadData(String cid, Object up) {
        // The payload carries the supply id and its new rp, and the message is stamped with the
        // current time. The full product info is then saved, and a serialization failure there is
        // only logged.
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", cid);
        payload.put("rp", up);
        EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "supplies", "upload", payload));
        try {
            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
        } catch (JsonProcessingException e) {
            XLog.e("update supplies to disk failure, exception->", e);
        }

    }

}

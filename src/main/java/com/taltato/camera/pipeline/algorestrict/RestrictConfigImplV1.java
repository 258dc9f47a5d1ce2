/*
 * Supplies version-1 restriction settings: which algorithm nodes fall under the full and smallest
 * limit types, which nodes each capture scene restricts, the buffer ceiling and how preview frame
 * insertion is split across three types. Each config method builds a fresh value on every call,
 * stores it in a field inherited from IRestrictConfig and returns it, so that field holds only the
 * latest call's result. The methods need no particular call order.
 */
package com.taltato.camera.pipeline.algorestrict;

import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.node.IAlgoNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 限制资源组件实现类
 * 1、{@link AlgoPolicy.PolicyScene} 定义具体需要配置限制资源组件的场景
 * 2、{@link IAlgoNode.AlgoName} 定义具体需要加入限制资源组合的组件
 * 3、实现需要限制资源类型实现，主要有三类需要配置
 *    a 边前预览插帧
 *    b 后处理流程
 *    c 边后预览插帧，和后处理流程共享
 *
 */

public class RestrictConfigImplV1 extends IRestrictConfig {

    /**
     * One mutable list shared by all five scenes mapped to no restricted node; adding to it
     * through any of those entries changes all five at once.
     */
    private static final List<IAlgoNode.AlgoName> EMPTY_LIST = new ArrayList<>();

    @Override
    public int policyVersion() {
        return 1;
    }

    @Override
    public List<IAlgoNode.AlgoName> configLimitTypeFull() {
        FULL_LIST = new ArrayList<>();
        return FULL_LIST;
    }

    @Override
    public List<IAlgoNode.AlgoName> configLimitTypeSmallest() {
        // Copies every AlgoName constant, in declaration order, into a new mutable list, whereas
        // the full type gets an empty one.
        SMALLEST_LIST = new ArrayList<>(List.of(IAlgoNode.AlgoName.values()));
        return SMALLEST_LIST;
    }

    /***
     * 需要添加再默认列表中
     */
    @Override
    public Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> configLimitTypeRestrict() {
        // A fresh map per call; a scene outside the thirteen put here gets null on lookup, not an
        // empty list.
        Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> policyMap = new HashMap<>();

        //拍照夜拍，AI神拍，限制放行默认，一次Capture需要限制的拍摄用默认即可
        policyMap.put(AlgoPolicy.PolicyScene.PhotoNight, EMPTY_LIST);
        policyMap.put(AlgoPolicy.PolicyScene.ReMosaic, EMPTY_LIST);

        //mfnr-superresolution，也限制rpe放行
        policyMap.put(AlgoPolicy.PolicyScene.SuperResolution, List.of(IAlgoNode.AlgoName.RemovePurpleEdge,IAlgoNode.AlgoName.SuperResolution));
        policyMap.put(AlgoPolicy.PolicyScene.Motion, EMPTY_LIST);
        policyMap.put(AlgoPolicy.PolicyScene.YuvHdr, EMPTY_LIST);
        // Lists from List.of are immutable, so adding to these throws
        // UnsupportedOperationException, unlike EMPTY_LIST.
        policyMap.put(AlgoPolicy.PolicyScene.YuvHdr5, List.of(IAlgoNode.AlgoName.YuvHdr,IAlgoNode.AlgoName.RemovePurpleEdge,
                IAlgoNode.AlgoName.PortraitRepair,IAlgoNode.AlgoName.DistortionCorrection,IAlgoNode.AlgoName.UltraHdr));
        policyMap.put(AlgoPolicy.PolicyScene.RawHdr, List.of(IAlgoNode.AlgoName.YuvHdr,IAlgoNode.AlgoName.RemovePurpleEdge,IAlgoNode.AlgoName.UltraHdr));
        policyMap.put(AlgoPolicy.PolicyScene.MMFOffline, List.of(IAlgoNode.AlgoName.RemovePurpleEdge,IAlgoNode.AlgoName.MMFPlaceholder,
                IAlgoNode.AlgoName.DistortionCorrection,IAlgoNode.AlgoName.PortraitRepair));
        policyMap.put(AlgoPolicy.PolicyScene.Bokeh, List.of(IAlgoNode.AlgoName.YuvHdr,IAlgoNode.AlgoName.PortraitRepair));
        policyMap.put(AlgoPolicy.PolicyScene.BokehNight, EMPTY_LIST);
        policyMap.put(AlgoPolicy.PolicyScene.SingleBokeh, List.of(IAlgoNode.AlgoName.Night,IAlgoNode.AlgoName.YuvHdr,IAlgoNode.AlgoName.STRawHdr,IAlgoNode.AlgoName.RemovePurpleEdge,
                IAlgoNode.AlgoName.PortraitRepair));
        policyMap.put(AlgoPolicy.PolicyScene.PhotoNormal, List.of(IAlgoNode.AlgoName.RemovePurpleEdge,IAlgoNode.AlgoName.PortraitRepair,IAlgoNode.AlgoName.DistortionCorrection));
        policyMap.put(AlgoPolicy.PolicyScene.BokehNormal, List.of(IAlgoNode.AlgoName.RemovePurpleEdge,IAlgoNode.AlgoName.PortraitRepair,IAlgoNode.AlgoName.DistortionCorrection));


        RestrictMap = policyMap;
        return policyMap;
    }

    /**
     * 系统最多放行能加载的buffer张数
     * @return buffer num
     */
    @Override
    public int maxBuffer() {
        return MAX_BUFFER;
    }

    /***
     * 预览三类类型场景配置，有存在混用的场景，拍摄能力存在混合类型
     * enhanceCount 增强能力的场景预览进行插帧
     * supportMoreCount 支持多帧拍摄，预览插帧
     * largeCount 大底fps，高底高码率，可能存在不经过后处理的直出场景
     * @return 放行类型进行预览插帧配比
     */
    @Override
    public int[] proportionOfLimitType() {
        //内部每一类的max之和，需要要小于maxBuffer
        int[] proportion = new int[3];
        // Slots follow the Javadoc's order; their sum, 3 + 5 + 2 = 10, stays below the MAX_BUFFER
        // of 48 as the rule above requires.
        proportion[0] = 3;
        proportion[1] = 5;
        proportion[2] = 2;
        return proportion;
    }


    /**
     * Returned by maxBuffer; any new proportions must keep their sum below it.
     */
    private static final int MAX_BUFFER = 48;


}

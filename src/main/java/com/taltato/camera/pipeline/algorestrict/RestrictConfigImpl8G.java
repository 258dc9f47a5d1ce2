/*
 * Supplies the version-2 restriction settings that IRestrictConfig.create picks when the version-1
 * flag is off and total memory divided by 1000000 is 6000 or more: a 48-buffer budget, a 3/3/0
 * limit split and per-scene algorithm lists. The configure methods rebuild their collections and
 * write them into the inherited fields, which getConfigString reads, so those fields hold these
 * values only after the methods are called.
 */
package com.taltato.camera.pipeline.algorestrict;

import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.node.IAlgoNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrictConfigImpl8G extends IRestrictConfig {
    /**
     * The only value that differs from the 6G config, which reports 40.
     */
    private static final int MAX_BUFFER = 48;

    /**
     * Shared by every scene mapped with no algorithms.
     */
    private static final List<IAlgoNode.AlgoName> EMPTY_LIST = new ArrayList<>();

    @Override
    public int policyVersion() {
        return 2;
    }

    @Override
    public int maxBuffer() {
        return MAX_BUFFER;
    }

    @Override
    public int[] proportionOfLimitType() {
        // Order follows {FULL, RESTRICT, SMALLEST}, giving 3, 3 and 0; a new array is returned on
        // each call.
        return new int[]{3, 3, 0};
    }

    @Override
    public List<IAlgoNode.AlgoName> configLimitTypeFull() {
        FULL_LIST = new ArrayList<>();

        return FULL_LIST;
    }

    @Override
    public List<IAlgoNode.AlgoName> configLimitTypeSmallest() {
        // Every AlgoName value goes into SMALLEST as a modifiable copy, while configLimitTypeFull
        // leaves FULL empty.
        SMALLEST_LIST = new ArrayList<>(List.of(IAlgoNode.AlgoName.values()));

        return SMALLEST_LIST;
    }

    @Override
    public Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> configLimitTypeRestrict() {
        Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> map = new HashMap<>();
        map.put(AlgoPolicy.PolicyScene.PhotoNight, EMPTY_LIST);
        map.put(AlgoPolicy.PolicyScene.ReMosaic, EMPTY_LIST);
        // Lists built with List.of cannot be modified, while EMPTY_LIST can.
        map.put(AlgoPolicy.PolicyScene.SuperResolution, List.of(IAlgoNode.AlgoName.RemovePurpleEdge));
        map.put(AlgoPolicy.PolicyScene.Motion, EMPTY_LIST);
        map.put(AlgoPolicy.PolicyScene.YuvHdr, EMPTY_LIST);
        map.put(AlgoPolicy.PolicyScene.YuvHdr5, List.of(IAlgoNode.AlgoName.YuvHdr, IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.PortraitRepair, IAlgoNode.AlgoName.DistortionCorrection, IAlgoNode.AlgoName.UltraHdr));
        map.put(AlgoPolicy.PolicyScene.RawHdr, List.of(IAlgoNode.AlgoName.YuvHdr, IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.UltraHdr));
        map.put(AlgoPolicy.PolicyScene.MMFOffline, List.of(IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.DistortionCorrection, IAlgoNode.AlgoName.PortraitRepair));
        map.put(AlgoPolicy.PolicyScene.Bokeh, List.of(IAlgoNode.AlgoName.YuvHdr, IAlgoNode.AlgoName.PortraitRepair));
        map.put(AlgoPolicy.PolicyScene.BokehNight, EMPTY_LIST);
        map.put(AlgoPolicy.PolicyScene.SingleBokeh, List.of(IAlgoNode.AlgoName.Night, IAlgoNode.AlgoName.YuvHdr, IAlgoNode.AlgoName.STRawHdr, IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.PortraitRepair));
        map.put(AlgoPolicy.PolicyScene.PhotoNormal, List.of(IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.PortraitRepair, IAlgoNode.AlgoName.DistortionCorrection));
        map.put(AlgoPolicy.PolicyScene.BokehNormal, List.of(IAlgoNode.AlgoName.RemovePurpleEdge, IAlgoNode.AlgoName.PortraitRepair, IAlgoNode.AlgoName.DistortionCorrection));

        RestrictMap = map;
        return RestrictMap;
    }

    @Override
    public int maxNightSceneNumber(){
        // Replaces the base limit of 4 night scenes, while the normal-scene limit stays at the
        // base 5.
        return 99;
    }
}

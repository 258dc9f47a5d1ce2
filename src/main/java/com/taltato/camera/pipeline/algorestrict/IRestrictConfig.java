package com.taltato.camera.pipeline.algorestrict;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three collections start empty. They are replaced only when a subclass's configLimitType*
 * method runs.
 */
public abstract class IRestrictConfig {
    Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> RestrictMap = new HashMap<>();
    List<IAlgoNode.AlgoName> FULL_LIST = new ArrayList<>();
    List<IAlgoNode.AlgoName> SMALLEST_LIST = new ArrayList<>();

    //version 1 or version 2
    public abstract int policyVersion();

    //total buffer number
    public abstract int maxBuffer();

    /**
     * return an int array that determines
     * a proportion of 3 categories of memory limit
     * @return  {FULL, RESTRICT, SMALLEST}
     */
    public abstract int[] proportionOfLimitType();

    //config each algo limit in type of FULL
    public abstract List<IAlgoNode.AlgoName> configLimitTypeFull();

    //config each algo limit in type of SMALLEST
    public abstract List<IAlgoNode.AlgoName> configLimitTypeSmallest();

    //config each algo limit in type of RESTRICT, per scene
    public abstract Map<AlgoPolicy.PolicyScene, List<IAlgoNode.AlgoName>> configLimitTypeRestrict();

    //maximum number of normal scenes
    public int maxNormalSceneNumber(){
        return 5;
    }

    //maximum number of night scenes
    public int maxNightSceneNumber(){
        return 4;
    }

    /**
     * Version 1 returns RestrictConfigImplV1 without reading memory. Otherwise
     * ContextUtil.sAppContext must already be set.
     */
    public static IRestrictConfig create() {
        if (ProductConfig.isAlgoPolicyVersion1) {
            return new RestrictConfigImplV1();
        } else {
            ActivityManager am = (ActivityManager) ContextUtil.sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // This gives decimal megabytes, truncated. 5,800,000,000 bytes gives 5800, which is
            // below 6000, so the 6G table is used. 8,000,000,000 gives 8000 and the 8G table.
            long RAM = mi.totalMem/1000000;
            if(RAM < 6000){
                return new RestrictConfigImpl6G();
            }
            return new RestrictConfigImpl8G();
        }
    }

    /**
     * Prints the lists and map as currently held, so they show empty until the configLimitType*
     * methods have run. proportionOfLimitType must return at least three entries.
     */
    public String getConfigString() {
        Gson gson = new Gson();
        return "RestrictConfig:" + getClass().getSimpleName()
                + "  version:" + policyVersion()
                + "\nmax buffer:" + maxBuffer()
                + "\nproportionOfLimitType:"
                + " full:" + proportionOfLimitType()[0]
                + " restrict:" + proportionOfLimitType()[1]
                + " smallest:" + proportionOfLimitType()[2]
                + "\nmaxNormalSceneNumber:" + maxNormalSceneNumber()
                + "\nmaxNightSceneNumber:" + maxNightSceneNumber()
                + "\nFULL:" + gson.toJson(FULL_LIST)
                + "\nRESTRICT:" + gson.toJson(RestrictMap)
                + "\nSMALLEST:" + gson.toJson(SMALLEST_LIST);
    }
}

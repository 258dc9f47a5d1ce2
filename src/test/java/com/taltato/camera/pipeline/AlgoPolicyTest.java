package com.taltato.camera.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.taltato.camera.pipeline.node.IAlgoNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every capture task takes buffers and a queue slot: the policy steps down from Full to Restrict as
 * tasks pile up, refuses new pictures when the raw buffers run out, and recovers when
 * the tasks are gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgoPolicyTest {

    @Test
    public void tasksDowngradeThePolicyAndFullBuffersRefusePictures() {
        List<AlgoPostTask> tasks = new ArrayList<>();
        assertTrue(AlgoPostTask.isPictureAccepted());
        assertEquals(AlgoPolicy.PolicyType.Full, AlgoPolicy.getGlobalPolicyType());
        List<IAlgoNode.AlgoName> fullList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.PhotoNormal);

        // night captures: the scene is chosen by the mode before the task is made
        for (int i = 0; i < 3; i++) {
            assertEquals(AlgoPolicy.LimitResult.OK, AlgoPolicy.PolicyScene.PhotoNight.isPolicyAllowed(
                    AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.PhotoNight)));
            tasks.add(AlgoPostTask.Factory.createAlgoPostTask(8));
        }
        // after two tasks the third slot of the cycle restricts the algorithms
        assertEquals(AlgoPolicy.PolicyType.Restrict, AlgoPolicy.getGlobalPolicyType());
        assertNotSame(fullList, AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.PhotoNormal));
        assertFalse(AlgoPolicy.isPolicyPictureDisabled());

        // a fourth still fits; a fifth takes the last raw buffers: pictures are refused and no
        // scene that needs raw buffers is allowed
        tasks.add(AlgoPostTask.Factory.createAlgoPostTask(8));
        assertFalse(AlgoPolicy.isPolicyPictureDisabled());
        tasks.add(AlgoPostTask.Factory.createAlgoPostTask(8));
        assertTrue(AlgoPolicy.isPolicyPictureDisabled());
        assertEquals(AlgoPolicy.LimitResult.SPACE_NOT_ENOUGH,
                AlgoPolicy.PolicyScene.PhotoNight.isPolicyAllowed(null));

        for (AlgoPostTask task : tasks) {
            assertTrue(task.cancel());
        }
        assertFalse(AlgoPolicy.isPolicyPictureDisabled());
        assertEquals(AlgoPolicy.PolicyType.Full, AlgoPolicy.getGlobalPolicyType());
        assertTrue(AlgoPostTask.isPictureAccepted());
    }
}

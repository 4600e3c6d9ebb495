package com.jalnedex.edgehvac.hvac.computation.scenelink;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class SceneLinkInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedSceneLinkReadsBack() throws Exception {
        File file = folder.newFile("link1.json");
        FileUtils.writeStringToFile(file, "{\"id\":\"link1\",\"mId\":\"room-tcp\",\"type\":\"sceneLink\",\"name\":\"高温告警\",\"detail\":\"室温过高\","
                + "\"level\":\"1\",\"ruleType\":\"alarm\",\"enable\":true,\"rule\":[{\"link\":\"并且\",\"condition\":"
                + "[{\"pId\":\"temperature\",\"symbol\":\"大于\",\"value\":\"30\",\"link\":\"并且\"}]}]}", StandardCharsets.UTF_8);
        SceneLinkInfo info = SceneLinkInfo.of(file);
        info.setEnable(false);
        info.updateInfoToDisk(file.getPath());

        SceneLinkInfo saved = SceneLinkInfo.of(file);
        assertEquals("room-tcp", saved.getMId());
        assertEquals(false, saved.getEnable());
        assertEquals("temperature", saved.getGroup().get(0).getCondition().get(0).getPId());
    }
}

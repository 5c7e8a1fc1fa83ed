package kd.tmc.bei.business;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;

/** A fresh store holding the rows of a data text in the host runner's format. */
public final class TestStore {
    private TestStore() {
    }

    public static void load(String json) {
        // Work an earlier test handed to the pool ends before its tables are dropped.
        ThreadPools.drain();
        ORM.reset();
        Host.load(JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField));
    }

    /** A fresh store holding the rows of one of the runner's example data files. */
    public static void loadExample(String name) {
        try {
            load(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

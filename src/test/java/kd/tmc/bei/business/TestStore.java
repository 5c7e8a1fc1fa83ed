package kd.tmc.bei.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.orm.ORM;

/** A fresh store holding the rows of a data text in the host runner's format. */
public final class TestStore {
    private TestStore() {
    }

    public static void load(String json) {
        ORM.reset();
        Host.load(JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField));
    }
}

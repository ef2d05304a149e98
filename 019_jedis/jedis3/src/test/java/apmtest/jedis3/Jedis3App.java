package apmtest.jedis3;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** Jedis 3 commands through a pool that stays open until exit. */
public class Jedis3App {
    public static void main(String[] args) {
        JedisPool pool = new JedisPool("127.0.0.1", Integer.parseInt(args[0]));
        try (Jedis jedis = pool.getResource()) {
            jedis.set("k", "v");
            System.out.println("GET " + jedis.get("k"));
        }
    }
}

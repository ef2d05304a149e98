package apmtest.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;

/** Holds one pooled and one unpooled direct buffer until it exits. */
public class NettyApp {
    public static void main(String[] args) {
        ByteBuf pooled = PooledByteBufAllocator.DEFAULT.directBuffer(1024);
        ByteBuf unpooled = UnpooledByteBufAllocator.DEFAULT.directBuffer(4096);
        System.out.println("allocated " + pooled.capacity() + " " + unpooled.capacity());
    }
}

/*
 * Reads the pocket dimension's two JSON files from the running server's loaded data pack resources
 * and checks their contents as game tests. Both tests fetch the files through readJson. readJson
 * fails the test when a file is missing or unparseable, so the later assertions only ever see
 * parsed data. The first test checks that the dimension file points at this mod's own dimension
 * type, uses a flat generator and has no ceiling. The second checks the type's height numbers and
 * its spawning and residence flags.
 */
package com.sellatra.redstonecircuit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;

import java.io.Reader;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 口袋结构空间的维度定义.
 *
 * <p>读的是服务器数据包里的维度和维度类型文件,检查它们在不在、彼此对不对得上,以及维度类型是否守格式.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureSpaceGameTest {

    private static final String NAMESPACE = "redstonecircuit";

    /** 读一份数据包数据,读不到就让这条测试失败,而不是把后面的断言搅成一片空. */
    private static JsonObject readJson(GameTestHelper helper, String path) {
        // Builds ids such as redstonecircuit:dimension/structure_space.json, which is where a data
        // pack keeps these files.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(NAMESPACE, path);
        // Asks the live server's resource manager, so the test sees the data pack as it was
        // actually loaded.
        Resource resource = helper.getLevel().getServer().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            helper.fail("no " + id + " on the server's data pack - the dimension cannot exist without it");
            // helper.fail throws, so this return exists only to satisfy the compiler.
            return new JsonObject();
        }
        // try-with-resources closes the reader even when parsing throws. Any exception, including
        // the one getAsJsonObject throws for a non-object top level, becomes a test failure.
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception unreadable) {
            helper.fail(id + " is not readable JSON: " + unreadable);
            return new JsonObject();
        }
    }

    /** 维度和维度类型这两个文件都得在,名字也得对得上. */
    @GameTest(template = "empty")
    public void thePocketDimensionIsShipped(GameTestHelper helper) {
        JsonObject dimension = readJson(helper, "dimension/structure_space.json");
        JsonObject type = readJson(helper, "dimension_type/structure_space.json");
        // Compares only the key's path, so this passes whatever the key's namespace is.
        helper.assertTrue(PocketDimension.STRUCTURE_SPACE.location().getPath().equals("structure_space"),
                "the level key and the two file names must agree, or nothing lines up");
        // The type reference must be the full id, namespace:path, matching the type file read
        // above.
        helper.assertTrue(dimension.get("type").getAsString().equals(NAMESPACE + ":structure_space"),
                "the dimension must name our own dimension type, got " + dimension.get("type"));
        helper.assertTrue(dimension.getAsJsonObject("generator").get("type")
                .getAsString().equals("minecraft:flat"),
                "the pocket is flat: nothing is generated there but what a structure brings");
        // Reads has_ceiling from the type file, not the dimension file.
        helper.assertTrue(!type.get("has_ceiling").getAsBoolean(),
                "and it is not a nether-shaped box: redstone above a structure has to work normally");
        helper.succeed();
    }

    /** 维度类型的格式规矩:{@code 16} 的倍数、逻辑高度不超过高度,以及不刷怪、不能住人. */
    @GameTest(template = "empty")
    public void thePocketDimensionTypeObeysTheFormat(GameTestHelper helper) {
        JsonObject type = readJson(helper, "dimension_type/structure_space.json");
        int height = type.get("height").getAsInt();
        int minY = type.get("min_y").getAsInt();
        int logicalHeight = type.get("logical_height").getAsInt();
        // Both values must sit on 16-block boundaries. For example, height 384 with min_y -64
        // passes, while height 250 fails.
        helper.assertTrue(height % 16 == 0, "height must be a multiple of 16, got " + height);
        helper.assertTrue(minY % 16 == 0, "min_y must be a multiple of 16, got " + minY);
        helper.assertTrue(logicalHeight <= height,
                "logical_height (" + logicalHeight + ") may not exceed height (" + height + ")");
        // y = 0 must fall in [min_y, min_y + height). With min_y -64 and height 384 the range ends
        // at 320 and 0 is inside it, but min_y 16 puts y = 0 below the floor.
        helper.assertTrue(minY <= 0 && 0 < minY + height,
                "the plots at y=0 have to be inside the dimension");
        // Both light values must be exactly zero.
        helper.assertTrue(type.get("monster_spawn_block_light_limit").getAsInt() == 0
                && type.get("monster_spawn_light_level").getAsInt() == 0,
                "nothing may spawn in the pocket: it is storage, not a place");
        // All three flags must be false.
        helper.assertTrue(!type.get("has_raids").getAsBoolean()
                        && !type.get("respawn_anchor_works").getAsBoolean()
                        && !type.get("bed_works").getAsBoolean(),
                "and it is not somewhere a player lives");
        helper.succeed();
    }
}

package net.syretra.game.serflings.data;

/**
 * Marks a data object that json.JsonUtils writes as JSON (JsonUtils is left out of the build;
 * util.json.JsonFiles is the one in use).
 */
public interface JsonData {
}

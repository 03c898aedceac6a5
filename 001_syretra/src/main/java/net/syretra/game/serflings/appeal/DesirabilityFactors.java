package net.syretra.game.serflings.appeal;

import net.syretra.game.serflings.CityState;
import net.syretra.util.IntOps;

/**
 * The city's record of desirability factors. Desirability.applyFactors files each nonzero score
 * under its factor id, and Desirability.scoreFactor reads ids 25 to 33 back from here instead of
 * computing them.
 */
public final class DesirabilityFactors {

    /** Factor ids 0 to 33. */
    public static final int FACTOR_COUNT = 34;

    /**
     * Records a 16-bit score for the factor. A factor keeps its last nonzero score, because
     * applyFactors skips scores of 0.
     */
    public static void applyFactor(CityState city, int factor, int score) {
        city.factorScores[factor] = IntOps.maskWord(score);
    }

    public static int ordinanceScore(CityState city) {
        return city.factorScores[25];
    }

    public static int foresterScore(CityState city) {
        return city.factorScores[26];
    }

    /** Falls back to defaultValue while no score is recorded for factor 27. */
    public static int watchGuardScore(CityState city, int defaultValue) {
        int score = city.factorScores[27];
        return score != 0 ? score : defaultValue;
    }

    public static int assassinThievesScore(CityState city) {
        return city.factorScores[28];
    }

    public static int warriorSwordsmenScore(CityState city) {
        return city.factorScores[29];
    }

    public static int rangerScore(CityState city) {
        return city.factorScores[30];
    }

    public static int pikemanScore(CityState city) {
        return city.factorScores[31];
    }

    public static int knightScore(CityState city) {
        return city.factorScores[32];
    }

    public static int catapultScore(CityState city) {
        return city.factorScores[33];
    }
}

/*
 * Scores a city's desirability as a set of numbered factors and passes each non-zero score to
 * DesirabilityFactors.applyFactor. applyFactors builds four IntCursor views over the city's land,
 * object, map and overlay count arrays once. For each set bit of the mask it then runs that
 * factor's private chain on some of those cursors. scoreFactor runs one chain by id on cursors the
 * caller supplies, without applying it. Each chain starts from 65535, roughly 1.0, and multiplies
 * in 16-bit factors built from capped counts, so a chain's score never grows. A few shared base
 * chains supply the opening factors for most of the others.
 */
package net.syretra.game.serflings.appeal;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.view.IntCursor;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/**
 * Desirability scoring. Each score is a chain of 16-bit factors: every factor is multiplied in
 * and the upper 16 bits of the 32-bit product are kept.
 */
public final class Desirability {

  /**
   * Applies each desirability factor whose bit is set in the mask and whose score is not zero.
   */
  public static void applyFactors(GameState state, CityState city, int factorMask) {
    // The four cursors are created once and shared by every factor selected in this call. Scorers
    // receive them by position, so a parameter's name does not tell which array it reads:
    // fertilityScore's landCursor, for instance, is the cursor built here over city.objectCounts.
    IntCursor landCursor = new IntCursor(city.landCounts(), 2, 0);
    IntCursor objectCursor = new IntCursor(city.objectCounts, 2, 0);
    IntCursor mapCursor = new IntCursor(city.mapCounts, 2, 0);
    IntCursor overlayCursor = new IntCursor(city.overlayCounts, 2, 0);

    int score;
    // Bit i of factorMask selects factor id i, the same ids scoreFactor switches on, and factors
    // run in ascending id order. Bits 26 and above are never tested. A score of zero skips
    // applyFactor, so a factor whose chain collapses to zero records nothing for the city.
    if (BitOps.getBit(factorMask, 0) != 0) {
      // Harbour indexes the city's arrays directly rather than reading the cursors.
      score = harbourScore(city);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 0, score);
      }
    }

    if (BitOps.getBit(factorMask, 1) != 0) {
      // Here and for ids 2 to 8, 15 and 25, the object, map and overlay cursors fill the scorer's
      // landCursor, objectCursor and mapCursor parameters, in that order.
      score = fertilityScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 1, score);
      }
    }

    if (BitOps.getBit(factorMask, 2) != 0) {
      score = gardenScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 2, score);
      }
    }

    if (BitOps.getBit(factorMask, 3) != 0) {
      score = wellScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 3, score);
      }
    }

    if (BitOps.getBit(factorMask, 4) != 0) {
      score = tavernScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 4, score);
      }
    }

    if (BitOps.getBit(factorMask, 5) != 0) {
      score = mineScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 5, score);
      }
    }

    if (BitOps.getBit(factorMask, 6) != 0) {
      score = quarryScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 6, score);
      }
    }

    if (BitOps.getBit(factorMask, 7) != 0) {
      score = chapelScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 7, score);
      }
    }

    if (BitOps.getBit(factorMask, 8) != 0) {
      score = marketplaceScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 8, score);
      }
    }

    if (BitOps.getBit(factorMask, 9) != 0) {
      // Bath takes its opening factors from totalScore, which needs state and city, and reads the
      // same object, map and overlay cursors as fertilityScore.
      score = bathScore(state, city, objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 9, score);
      }
    }

    if (BitOps.getBit(factorMask, 10) != 0) {
      // Stockpile indexes city.mapCounts, city.objectCounts and city.landCounts() directly by
      // MapObjectType code and uses no cursor.
      score = stockpileScore(state, city);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 10, score);
      }
    }

    if (BitOps.getBit(factorMask, 11) != 0) {
      // Road receives only the map and overlay cursors, so inside roadScore landCursor reads
      // city.mapCounts and mapCursor reads city.overlayCounts.
      score = roadScore(mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 11, score);
      }
    }

    if (BitOps.getBit(factorMask, 12) != 0) {
      score = wallScore(state, city, objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 12, score);
      }
    }

    if (BitOps.getBit(factorMask, 13) != 0) {
      // Ids 13, 14, 16 and 17 pass only the object cursor, which those scorers call landCursor.
      // Ids 18 to 20 and 23 add the map cursor as their second cursor.
      score = churchScore(state, city, objectCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 13, score);
      }
    }

    if (BitOps.getBit(factorMask, 14) != 0) {
      score = innScore(state, city, objectCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 14, score);
      }
    }

    if (BitOps.getBit(factorMask, 15) != 0) {
      score = hospitalScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 15, score);
      }
    }

    if (BitOps.getBit(factorMask, 16) != 0) {
      score = theatreScore(state, city, objectCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 16, score);
      }
    }

    if (BitOps.getBit(factorMask, 17) != 0) {
      score = arenaScore(state, city, objectCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 17, score);
      }
    }

    if (BitOps.getBit(factorMask, 18) != 0) {
      score = gateScore(state, city, objectCursor, mapCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 18, score);
      }
    }

    if (BitOps.getBit(factorMask, 19) != 0) {
      score = towerScore(state, city, objectCursor, mapCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 19, score);
      }
    }

    if (BitOps.getBit(factorMask, 20) != 0) {
      score = barracksScore(state, city, objectCursor, mapCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 20, score);
      }
    }

    if (BitOps.getBit(factorMask, 21) != 0) {
      // Prosperity, security and overall are the only factors given the land cursor, and they
      // receive the cursors in their declared order.
      score = prosperityScore(landCursor, objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 21, score);
      }
    }

    if (BitOps.getBit(factorMask, 22) != 0) {
      score = securityScore(landCursor, objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 22, score);
      }
    }

    if (BitOps.getBit(factorMask, 23) != 0) {
      score = pastureScore(state, city, objectCursor, mapCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 23, score);
      }
    }

    if (BitOps.getBit(factorMask, 24) != 0) {
      score = overallScore(city, landCursor, objectCursor, mapCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 24, score);
      }
    }

    if (BitOps.getBit(factorMask, 25) != 0) {
      // The mask path runs the private three-cursor ordinanceScore below, whereas scoreFactor id
      // 25 calls DesirabilityFactors.ordinanceScore(city).
      score = ordinanceScore(objectCursor, mapCursor, overlayCursor);
      if (score != 0) {
        DesirabilityFactors.applyFactor(city, 25, score);
      }
    }
  }

  /**
   * Calculates a single desirability factor by id.
   *
   * @return the computed score for the requested factor, or the default value for an unknown id
   */
  public static int scoreFactor(GameState state, CityState city, int defaultValue,
      IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor, IntCursor overlayCursor,
      int factorId) {
    // Ids 0 to 24 run the same private chains as applyFactors, but on the cursors the caller
    // passes, and nothing is applied to the city. Ids 26 to 33 exist only on this path and come
    // from DesirabilityFactors. Any other id, including a negative one, returns defaultValue
    // unchanged.
    switch (factorId) {
      case 0:
        return harbourScore(city);
      case 1:
        return fertilityScore(objectCursor, mapCursor, overlayCursor);
      case 2:
        return gardenScore(objectCursor, mapCursor, overlayCursor);
      case 3:
        return wellScore(objectCursor, mapCursor, overlayCursor);
      case 4:
        return tavernScore(objectCursor, mapCursor, overlayCursor);
      case 5:
        return mineScore(objectCursor, mapCursor, overlayCursor);
      case 6:
        return quarryScore(objectCursor, mapCursor, overlayCursor);
      case 7:
        return chapelScore(objectCursor, mapCursor, overlayCursor);
      case 8:
        return marketplaceScore(objectCursor, mapCursor, overlayCursor);
      case 9:
        return bathScore(state, city, objectCursor, mapCursor, overlayCursor);
      case 10:
        return stockpileScore(state, city);
      case 11:
        return roadScore(mapCursor, overlayCursor);
      case 12:
        return wallScore(state, city, objectCursor, mapCursor, overlayCursor);
      case 13:
        return churchScore(state, city, objectCursor);
      case 14:
        return innScore(state, city, objectCursor);
      case 15:
        return hospitalScore(objectCursor, mapCursor, overlayCursor);
      case 16:
        return theatreScore(state, city, objectCursor);
      case 17:
        return arenaScore(state, city, objectCursor);
      case 18:
        return gateScore(state, city, objectCursor, mapCursor);
      case 19:
        return towerScore(state, city, objectCursor, mapCursor);
      case 20:
        return barracksScore(state, city, objectCursor, mapCursor);
      case 21:
        return prosperityScore(landCursor, objectCursor, mapCursor, overlayCursor);
      case 22:
        return securityScore(landCursor, objectCursor, mapCursor, overlayCursor);
      case 23:
        return pastureScore(state, city, objectCursor, mapCursor);
      case 24:
        return overallScore(city, landCursor, objectCursor, mapCursor);
      case 25:
        return DesirabilityFactors.ordinanceScore(city);
      case 26:
        return DesirabilityFactors.foresterScore(city);
      case 27:
        // The watch-guard scorer is the only one that also receives defaultValue.
        return DesirabilityFactors.watchGuardScore(city, defaultValue);
      case 28:
        return DesirabilityFactors.assassinThievesScore(city);
      case 29:
        return DesirabilityFactors.warriorSwordsmenScore(city);
      case 30:
        return DesirabilityFactors.rangerScore(city);
      case 31:
        return DesirabilityFactors.pikemanScore(city);
      case 32:
        return DesirabilityFactors.knightScore(city);
      case 33:
        return DesirabilityFactors.catapultScore(city);
      default:
        return defaultValue;
    }
  }

  /**
   * Returns a fixed score rather than a product chain: 40000 or 35000 out of 65535 (about 0.61 and
   * 0.53), or 0. Any no-owner or foreign-owner land count makes the result 0 before the path count
   * is checked.
   */
  private static int harbourScore(CityState city) {
    int unowned = city.landCounts()[MapObjectType.NO_OWNER.getCode()]
        + city.landCounts()[MapObjectType.FOREIGN_OWNER.getCode()];
    if (unowned != 0) {
      return 0;
    }

    // A path count of exactly 0 gives the higher score, 40000.
    int pathValue = city.landCounts()[MapObjectType.PATH.getCode()];
    if (pathValue == 0) {
      return 40000;
    }
    // 0xFFFF is its own case, and every path count other than 0 and 0xFFFF falls through to 0
    // below. In this case the water count must be at least 12; after that, a ferryman or any boat
    // gives 35000.
    if (pathValue == 0xFFFF) {
      if (city.landCounts()[MapObjectType.MAP_TYPE_WATER.getCode()] < 12) {
        return 0;
      }

      // A non-zero ferryman count is enough on its own, so the boat stock is checked only when
      // there is no ferryman.
      if (city.professionCounts[SerflingProfession.FERRYMAN.getTypeId()] != 0) {
        return 35000;
      }

      if (city.goodCounts[Good.BOAT.getIndex()] == 0) {
        return 0;
      }
      return 35000;
    }

    return 0;
  }

  /**
   * Called from applyFactors, landCursor here reads city.objectCounts, objectCursor reads
   * city.mapCounts and mapCursor reads city.overlayCounts. The chain starts from fieldScore and
   * then multiplies in four more factors; the first of them can end the method early with 0.
   */
  private static int fertilityScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = fieldScore(-1, landCursor, objectCursor, mapCursor);

    // The low word is mapCursor.read(10) lowered by 80, so a read of 100 leaves 20.
    int temp = mapCursor.read(10);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) - 80);
    // Read as a signed 16-bit value, any count below 80 gives a negative word, and the method
    // returns 0 at once without the remaining factors. The same happens for any count whose 16-bit
    // difference reaches 32768 or more.
    if ((short) IntOps.maskWord(temp) < 0) {
      return 0;
    }

    // The difference is capped at 255 so that the shift by 8 stays inside 16 bits: 255 << 8 =
    // 65280.
    if (IntOps.maskWord(temp) >= 256) {
      temp = IntOps.setWord(temp, 255);
    }
    // No base is added, so this factor scales the score in direct proportion. A difference of 20
    // gives 5120, about 0.08 of full scale, and 255 or more gives 65280.
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 8);
    // Two 16-bit words can multiply past Integer.MAX_VALUE and wrap negative, but the 32 bits
    // still hold the exact unsigned product. Rotating by 16 moves the high word into the low half,
    // where the next maskWord picks it up. For a score of 65534 and a factor of 32767, 65534 ×
    // 32767 = 32766 × 65536 + 2, so 32766 is kept.
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(10), capped at 511, becomes (n << 6) + 32767. A zero count halves the
    // score (32767), and the cap gives 32704 + 32767 = 65471, almost no reduction.
    temp = IntOps.setWord(temp, objectCursor.read(10));
    if (IntOps.maskWord(temp) >= 512) {
      temp = IntOps.setWord(temp, 511);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 6);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + 32767);
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(10) is capped at 1023 and mapped to (n << 4) + 49151, so the factor ranges
    // from 49151 (about 0.75) up to 16368 + 49151 = 65519.
    temp = IntOps.setWord(temp, landCursor.read(10));
    if (IntOps.maskWord(temp) >= 1024) {
      temp = IntOps.setWord(temp, 1023);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 4);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + 49151);
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(12) is capped at 15, shifted left by 12 and complemented, so larger counts
    // lower the score: 0 gives 65535 and 15 gives 65535 - 61440 = 4095.
    temp = IntOps.setWord(temp, objectCursor.read(12));
    if (IntOps.maskWord(temp) >= 16) {
      temp = IntOps.setWord(temp, 15);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 8);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 4);
    temp = IntOps.setWord(temp, ~IntOps.maskWord(temp));
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Only the low word, which is the high half of the last product, is returned.
    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore. After the fieldScore base, six factors follow. The
   * last is proportional to objectCursor.read(60), so a zero entry there makes the whole garden
   * score 0.
   */
  private static int gardenScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = fieldScore(-1, landCursor, objectCursor, mapCursor);

    // The landCursor reads at 30 and 58 are summed, capped at 19 and mapped to (n << 8) + 60415: 0
    // gives 60415 and 19 gives 4864 + 60415 = 65279.
    int value = landCursor.read(30);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(58));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 60415);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // A weighted sum of the three cursors at 28. Each shift applies to everything accumulated so
    // far, so mapCursor counts 16 times, objectCursor twice and landCursor once. Reads of 1, 1 and
    // 1 give 16 + 2 + 1 = 19.
    value = IntOps.setWord(value, mapCursor.read(28));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(28));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(28));
    // Capped at 255, the sum maps to (n << 6) + 49151, raising the factor from 49151 to 16320 +
    // 49151 = 65471.
    if (IntOps.maskWord(value) >= 256) {
      value = IntOps.setWord(value, 255);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 49151);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The same 16, 2, 1 weighting at 14, but complemented after the shift, so this sum lowers the
    // score: a capped 255 leaves 65535 - 16320 = 49215.
    value = IntOps.setWord(value, mapCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(14));
    if (IntOps.maskWord(value) >= 256) {
      value = IntOps.setWord(value, 255);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(44), capped at 19, is shifted by 10 in total and added to 45055, reaching
    // 19456 + 45055 = 64511.
    value = IntOps.setWord(value, landCursor.read(44));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(74) is capped at 1999 and complemented after a shift by 5, so 1999 leaves
    // only 65535 - 63968 = 1567.
    value = IntOps.setWord(value, objectCursor.read(74));
    if (IntOps.maskWord(value) >= 2000) {
      value = IntOps.setWord(value, 1999);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 5);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // A proportional factor with no base: (n << 5) with n capped at 2047. An empty entry gives a
    // factor of 0, and 2047 gives 65504.
    value = IntOps.setWord(value, objectCursor.read(60));
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 5);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore. Two rising factors follow the fieldScore base. Each
   * maps a count capped at 19 to (n << 11) + 24575: 0 gives 24575 (about 0.37) and 19 gives 38912
   * + 24575 = 63487.
   */
  private static int wellScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = fieldScore(-1, landCursor, objectCursor, mapCursor);

    // The landCursor reads at 30 and 58 are summed before the cap, as in gardenScore.
    int value = landCursor.read(30);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(58));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The second factor applies the same mapping to landCursor.read(44) alone.
    value = IntOps.setWord(value, landCursor.read(44));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Base chain shared by chapel, marketplace, quarry, mine and ordinance. It multiplies three
   * factors into 65535 and returns the rotated product without masking, so only its low 16 bits
   * carry the score. Every caller masks the value before its next multiply.
   */
  private static int gardenBedScore(int score, IntCursor landCursor, IntCursor objectCursor) {
    // landCursor.read(2) is capped at 4095 and shifted by 2 before complementing, so this factor
    // falls from 65535 to 65535 - 16380 = 49155.
    int temp = landCursor.read(2);
    if (IntOps.maskWord(temp) >= 4096) {
      temp = IntOps.setWord(temp, 4095);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 2);
    temp = IntOps.setWord(temp, ~IntOps.maskWord(temp));
    // The chain always starts from -1; the score argument is not used.
    score = IntOps.maskWord(-1) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Adding the word to itself twice multiplies objectCursor.read(4) by 4 before
    // landCursor.read(4) is added; reads of 3 and 5 give 12 + 5 = 17.
    temp = IntOps.setWord(temp, objectCursor.read(4));
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + IntOps.maskWord(temp));
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + IntOps.maskWord(temp));
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + landCursor.read(4));
    // Capping at 8190 keeps 8190 << 3 = 65520 inside 16 bits, and its complement leaves a factor
    // of 15.
    if (IntOps.maskWord(temp) >= 8191) {
      temp = IntOps.setWord(temp, 8190);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 3);
    temp = IntOps.setWord(temp, ~IntOps.maskWord(temp));
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The landCursor reads at 30 and 58 are summed, capped at 19 and mapped to (n << 10) + 45055,
    // from 45055 up to 19456 + 45055 = 64511.
    temp = IntOps.setWord(temp, landCursor.read(30));
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + landCursor.read(58));
    if (IntOps.maskWord(temp) >= 20) {
      temp = IntOps.setWord(temp, 19);
    }
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 8);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) << 2);
    temp = IntOps.setWord(temp, IntOps.maskWord(temp) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(temp);
    return BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());
  }

  /**
   * From applyFactors this method gets the map and overlay cursors, so landCursor reads
   * city.mapCounts and mapCursor reads city.overlayCounts. It starts from 65535 itself, with no
   * base chain, and one check can force the result to 0.
   */
  private static int roadScore(IntCursor landCursor, IntCursor mapCursor) {
    // mapCursor.read(2) and read(4) are summed, capped at 126 and mapped to (n << 9) + 511. With
    // no entries the factor is only 511, under 1% of full scale; 126 gives 64512 + 511 = 65023.
    int value = mapCursor.read(2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(4));
    if (IntOps.maskWord(value) >= 127) {
      value = IntOps.setWord(value, 126);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 511);

    // Masked, -1 becomes the starting multiplicand 65535.
    int score = -1;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(2) plus read(4), capped at 499, maps to (n << 7) + 1535, rising from 1535 to
    // 63872 + 1535 = 65407.
    value = IntOps.setWord(value, landCursor.read(2));
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(4));
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 1535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // mapCursor.read(2) alone, capped at 99, gives (n << 8) + 39935, between 39935 and 25344 +
    // 39935 = 65279.
    value = IntOps.setWord(value, mapCursor.read(2));
    if (IntOps.maskWord(value) >= 100) {
      value = IntOps.setWord(value, 99);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 39935);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(2) alone, capped at 499, gives (n << 6) + 33535, between 33535 and 31936 +
    // 33535 = 65471.
    value = IntOps.setWord(value, landCursor.read(2));
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 33535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Any non-zero mapCursor.read(32) sets the score to 0. The following multiply keeps it 0, so
    // the result is 0 and applyFactors skips the factor.
    value = IntOps.setWord(value, mapCursor.read(32));
    if (IntOps.maskWord(value) != 0) {
      score = 0;
    }

    // landCursor.read(32), capped at 79, is shifted by 8 and complemented: 79 leaves 65535 - 20224
    // = 45311.
    value = IntOps.setWord(value, landCursor.read(32));
    if (IntOps.maskWord(value) >= 80) {
      value = IntOps.setWord(value, 79);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Starts from the totalScore base and reads the count arrays directly by MapObjectType code.
   * Owner counts in the map array force 0; owner counts in the object and land arrays only lower
   * the score.
   */
  private static int stockpileScore(GameState state, CityState city) {
    int score = totalScore(state, city, -1);

    // The map stock count is doubled and added to the object stock and castle counts; a map count
    // of 2 with 1 and 1 gives 4 + 1 + 1 = 6. The sum is capped at 29, shifted by 11 and
    // complemented, so 29 leaves 65535 - 59392 = 6143.
    int value = city.mapCounts[MapObjectType.BUILDING_STOCK.getCode()];
    value = value + value;
    value = value + city.objectCounts[MapObjectType.BUILDING_STOCK.getCode()];
    value = value + city.objectCounts[MapObjectType.BUILDING_CASTLE.getCode()];
    if (value >= 30) {
      value = 29;
    }
    value = IntOps.maskWord(~((value << 8) << 3));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Twice the map foreign-owner count plus the map no-owner count: anything non-zero sets the
    // score to 0, and the later multiplies keep it there.
    value = city.mapCounts[MapObjectType.FOREIGN_OWNER.getCode()];
    value = value + value;
    value = value + city.mapCounts[MapObjectType.NO_OWNER.getCode()];
    if (value != 0) {
      score = 0;
    }

    // The object-array owner counts are weighted the same way, capped at 510 and shifted by 7
    // before complementing: 510 leaves 65535 - 65280 = 255.
    value = city.objectCounts[MapObjectType.FOREIGN_OWNER.getCode()];
    value = value + value;
    value = value + city.objectCounts[MapObjectType.NO_OWNER.getCode()];
    if (value >= 511) {
      value = 510;
    }
    value = IntOps.maskWord(~(value << 7));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The land-array owner counts are capped at 4095 and shifted by 4, so the complement can drop
    // to 65535 - 65520 = 15.
    value = city.landCounts()[MapObjectType.FOREIGN_OWNER.getCode()];
    value = value + value;
    value = value + city.landCounts()[MapObjectType.NO_OWNER.getCode()];
    if (value >= 4096) {
      value = 4095;
    }
    value = IntOps.maskWord(~(value << 4));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore, but the base is totalScore. The first and third
   * factors lower the score as counts rise; the other four raise it toward full scale.
   */
  private static int wallScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor objectCursor, IntCursor mapCursor) {
    int score = totalScore(state, city, -1);

    // mapCursor.read(74) is capped at 499, shifted by 7 and complemented: 0 keeps 65535, and 499
    // leaves 65535 - 63872 = 1663.
    int value = mapCursor.read(74);
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // mapCursor.read(62) uses the same cap and shift but adds 1535 instead of complementing, so it
    // rises from 1535 to 65407.
    value = IntOps.setWord(value, mapCursor.read(62));
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 1535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(34) is capped at 29 and shifted by 11; its complement can drop to 6143.
    value = IntOps.setWord(value, objectCursor.read(34));
    if (IntOps.maskWord(value) >= 30) {
      value = IntOps.setWord(value, 29);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The three landCursor factors rise with their counts, each capped at 39. read(40) runs from
    // 45055 to 19968 + 45055 = 65023, read(38) from 55295 to 9984 + 55295 = 65279, and read(36)
    // plus read(42) from 62975 to 2496 + 62975 = 65471.
    value = IntOps.setWord(value, landCursor.read(40));
    if (IntOps.maskWord(value) >= 40) {
      value = IntOps.setWord(value, 39);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(38));
    if (IntOps.maskWord(value) >= 40) {
      value = IntOps.setWord(value, 39);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 55295);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(36));
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(42));
    if (IntOps.maskWord(value) >= 40) {
      value = IntOps.setWord(value, 39);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 62975);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Only the object cursor is passed, named landCursor here. After totalScore, two counts capped
   * at 19 raise the score and read(36) lowers it: 19 there leaves 65535 - 38912 = 26623.
   */
  private static int churchScore(GameState state, CityState city, IntCursor landCursor) {
    int score = totalScore(state, city, -1);

    // (n << 11) + 24575 maps 0 to 24575 and 19 to 63487, the same curve as wellScore.
    int value = landCursor.read(38);
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(34) uses a shift of 9 and a base of 55295, so it only ranges from 55295 to 9728 + 55295
    // = 65023.
    value = IntOps.setWord(value, landCursor.read(34));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 55295);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(36));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Two rising factors follow totalScore: read(34) with (n << 11) + 24575 and read(36) with (n <<
   * 10) + 45055, reaching 63487 and 64511 at the cap of 19.
   */
  private static int innScore(GameState state, CityState city, IntCursor landCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(34);
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(36));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore, on the fieldScore base. Three factors rise with their
   * counts, and landCursor.read(40) lowers the score.
   */
  private static int hospitalScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = fieldScore(-1, landCursor, objectCursor, mapCursor);

    // Unlike the other sums of read(30) and read(58), this one is capped at 29. (n << 10) + 34815
    // then runs from 34815 to 29696 + 34815 = 64511.
    int value = landCursor.read(30);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(58));
    if (IntOps.maskWord(value) >= 30) {
      value = IntOps.setWord(value, 29);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 34815);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(34));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(42));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Complemented after a shift of 11, a count of 19 leaves 65535 - 38912 = 26623.
    value = IntOps.setWord(value, landCursor.read(40));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Same shape as churchScore with reads 40, 34 and 42: the first two raise the score and read(42)
   * lowers it.
   */
  private static int theatreScore(GameState state, CityState city, IntCursor landCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(40);
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 24575);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(34));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 55295);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(42));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Reads 14 and 28 raise the score, with bases 45055 and 55295. read(44) lowers it to as little
   * as 26623 at the cap of 19.
   */
  private static int arenaScore(GameState state, CityState city, IntCursor landCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(14);
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(28));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 55295);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(44));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Called from applyFactors, landCursor reads city.objectCounts and mapCursor reads
   * city.mapCounts. Two steep rising factors come first, then one falling and two mild rising
   * ones.
   */
  private static int gateScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor mapCursor) {
    int score = totalScore(state, city, -1);

    // read(24) and read(22) are each capped at 25 and mapped to (n << 11) + 12287. A zero count
    // gives 12287, under 0.19, and 25 gives 51200 + 12287 = 63487.
    int value = landCursor.read(24);
    if (IntOps.maskWord(value) >= 26) {
      value = IntOps.setWord(value, 25);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 12287);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(22));
    if (IntOps.maskWord(value) >= 26) {
      value = IntOps.setWord(value, 25);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 12287);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // mapCursor.read(46) is capped at 19 and complemented after a shift of 11, so it can lower the
    // score to 26623.
    value = IntOps.setWord(value, mapCursor.read(46));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(48) and read(50) each add (n << 10) + 45055, from 45055 up to 64511.
    value = IntOps.setWord(value, landCursor.read(48));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(50));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in gateScore. read(44) and read(46) are capped at 17 with base 28671, so
   * each runs from 28671 to 34816 + 28671 = 63487. mapCursor.read(48) lowers the score.
   */
  private static int towerScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor mapCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(44);
    if (IntOps.maskWord(value) >= 18) {
      value = IntOps.setWord(value, 17);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 28671);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(46));
    if (IntOps.maskWord(value) >= 18) {
      value = IntOps.setWord(value, 17);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 28671);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, mapCursor.read(48));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in gateScore. read(22) uses cap 25 with base 12287 and read(46) uses cap
   * 21 with base 20479; both reach 63487 at the cap, the second as 43008 + 20479.
   * mapCursor.read(50) lowers the score.
   */
  private static int barracksScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor mapCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(22);
    if (IntOps.maskWord(value) >= 26) {
      value = IntOps.setWord(value, 25);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 12287);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(46));
    if (IntOps.maskWord(value) >= 22) {
      value = IntOps.setWord(value, 21);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 20479);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, mapCursor.read(50));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Gets all four cursors in their natural order. Two falling factors come from the map and land
   * arrays and one rising factor from a weighted overlay and map sum. The last factor is
   * proportional to a weighted object sum, so the result is 0 when that sum is 0.
   */
  private static int prosperityScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor,
      IntCursor overlayCursor) {
    // mapCursor.read(4) counts four times and read(2) once. Capped at 949 and shifted by 6, the
    // complement can drop to 65535 - 60736 = 4799.
    int value = mapCursor.read(4);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(2));
    if (IntOps.maskWord(value) >= 950) {
      value = IntOps.setWord(value, 949);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    int score = -1;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The land equivalent uses the same weights with a cap of 3999 and a shift of 3, bottoming out
    // at 65535 - 31992 = 33543.
    value = IntOps.setWord(value, landCursor.read(4));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(2));
    if (IntOps.maskWord(value) >= 4000) {
      value = IntOps.setWord(value, 3999);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Each doubling multiplies everything added so far. The final weights are 8 for overlay 54; 4
    // for overlay 52 and map 54; 2 for overlay 32 and map 52; and 1 for map 32. A capped sum of
    // 109 reaches 55808 + 9215 = 65023, and no entries give 9215.
    value = IntOps.setWord(value, overlayCursor.read(54));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + overlayCursor.read(52));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(54));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + overlayCursor.read(32));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(52));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(32));
    if (IntOps.maskWord(value) >= 110) {
      value = IntOps.setWord(value, 109);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 9215);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Weighted the same way: object 30 counts 8 times; reads 58, 50, 48, 22, 24 and 26 count 4
    // times; reads 34, 36, 38, 42, 44, 46, 56 and 20 count twice; and reads 12, 14, 16, 18, 28 and
    // 40 count once.
    value = IntOps.setWord(value, objectCursor.read(30));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(58));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(50));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(48));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(22));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(24));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(26));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(34));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(36));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(38));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(42));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(44));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(46));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(56));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(20));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(12));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(16));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(18));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(28));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(40));
    // Capped at 511 and shifted by 7 with no base, the factor is 0 for an empty sum and 65408 at
    // the cap.
    if (IntOps.maskWord(value) >= 512) {
      value = IntOps.setWord(value, 511);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Same structure and weights as prosperityScore, with different caps, shifts and bases.
   */
  private static int securityScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor,
      IntCursor overlayCursor) {
    // The map sum is capped at 499 and shifted by 7, so the complement can drop to 1663.
    int value = mapCursor.read(4);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(2));
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    int score = -1;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The land sum is capped at 2999 and shifted by 4, so the complement can drop to 65535 - 47984
    // = 17551.
    value = IntOps.setWord(value, landCursor.read(4));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(2));
    if (IntOps.maskWord(value) >= 3000) {
      value = IntOps.setWord(value, 2999);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, overlayCursor.read(54));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + overlayCursor.read(52));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(54));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + overlayCursor.read(32));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(52));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(32));
    // The weighted overlay and map sum is capped at 49 here; (n << 10) + 14335 runs from 14335 to
    // 50176 + 14335 = 64511.
    if (IntOps.maskWord(value) >= 50) {
      value = IntOps.setWord(value, 49);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 14335);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(30));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(58));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(50));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(48));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(22));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(24));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(26));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(34));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(36));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(38));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(42));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(44));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(46));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(56));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(20));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(12));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(16));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(18));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(28));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(40));
    // Identical to the last prosperity factor, so an empty weighted object sum again yields 0.
    if (IntOps.maskWord(value) >= 512) {
      value = IntOps.setWord(value, 511);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Called from applyFactors, landCursor reads city.objectCounts and objectCursor reads
   * city.mapCounts. read(26) and read(22) rise from 12287 to 63487 like gateScore's first two
   * factors. objectCursor.read(56) lowers the score to as little as 26623.
   */
  private static int pastureScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor objectCursor) {
    int score = totalScore(state, city, -1);

    int value = landCursor.read(26);
    if (IntOps.maskWord(value) >= 26) {
      value = IntOps.setWord(value, 25);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 12287);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(22));
    if (IntOps.maskWord(value) >= 26) {
      value = IntOps.setWord(value, 25);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 12287);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(56));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore, on the gardenBedScore base, followed by two falling
   * factors built from summed entries.
   */
  private static int ordinanceScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = gardenBedScore(-1, landCursor, objectCursor);

    // mapCursor entries 20, 22, 24 and 26 are summed and capped at 63. Shifted by 9 and
    // complemented, 63 leaves 65535 - 32256 = 33279.
    int value = mapCursor.read(20);
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(22));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(24));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(26));
    if (IntOps.maskWord(value) >= 64) {
      value = IntOps.setWord(value, 63);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The five mapCursor entries at 66, 68, 70, 72 and 86 are summed and doubled, then the five
    // objectCursor entries at the same positions are added once. Capped at 254 and shifted by 8,
    // the complement can drop to 65535 - 65024 = 511.
    value = IntOps.setWord(value, mapCursor.read(66));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(68));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(70));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(72));
    value = IntOps.setWord(value, IntOps.maskWord(value) + mapCursor.read(86));
    value = IntOps.setWord(value, IntOps.maskWord(value) + IntOps.maskWord(value));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(66));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(68));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(70));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(72));
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(86));
    if (IntOps.maskWord(value) >= 255) {
      value = IntOps.setWord(value, 254);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Base chain shared by stockpile, wall, church, inn, theatre, arena, gate, tower, barracks,
   * pasture and bath. It reads the count arrays by MapObjectType code and returns the rotated
   * product without masking; every caller masks it before its next multiply.
   */
  private static int totalScore(GameState state, CityState city, int baseScore) {
    // The overlay foreign-owner count is quadrupled when BitOps.isBitSet(state.mapWidth, 1) holds.
    // The map foreign-owner count is then added, the total quadrupled, and the map no-owner count
    // added. For 3, 2 and 5 with the bit clear: (3 + 2) × 4 + 5 = 25.
    int value = city.overlayCounts[MapObjectType.FOREIGN_OWNER.getCode()];
    if (BitOps.isBitSet(state.mapWidth, 1)) {
      value <<= 2;
    }
    value = value + city.mapCounts[MapObjectType.FOREIGN_OWNER.getCode()];
    value = value << 2;
    value = value + city.mapCounts[MapObjectType.NO_OWNER.getCode()];
    // Capped at 3999, then shifted by 4 and complemented: a sum of 25 gives 65535 - 400 = 65135,
    // and 3999 gives 65535 - 63984 = 1551.
    if (value >= 4000) {
      value = 3999;
    }
    value = IntOps.maskWord(~(value << 4));
    // The chain always starts from -1; the base score argument is not used.
    int score = IntOps.maskWord(-1) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The land foreign-owner count weighs four times the no-owner count. Capped at 19999 and
    // shifted by 1, 19999 leaves 65535 - 39998 = 25537.
    value = city.landCounts()[MapObjectType.FOREIGN_OWNER.getCode()];
    value = value << 2;
    value = value + city.landCounts()[MapObjectType.NO_OWNER.getCode()];
    if (value >= 20000) {
      value = 19999;
    }
    value = IntOps.maskWord(~(value << 1));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Repeated doubling gives final weights of 8 for overlay garrisons; 4 for overlay watch towers
    // and map garrisons; 2 for overlay guard rooms and map watch towers; and 1 for map guard
    // rooms. Capped at 109, (n << 8) + 37375 rises from 37375 to 27904 + 37375 = 65279.
    value = city.overlayCounts[MapObjectType.BUILDING_GARRISON.getCode()];
    value = value + value;
    value = value + city.overlayCounts[MapObjectType.BUILDING_WATCH_TOWER.getCode()];
    value = value + city.mapCounts[MapObjectType.BUILDING_GARRISON.getCode()];
    value = value + value;
    value = value + city.overlayCounts[MapObjectType.BUILDING_GUARD_ROOM.getCode()];
    value = value + city.mapCounts[MapObjectType.BUILDING_WATCH_TOWER.getCode()];
    value = value + value;
    value = value + city.mapCounts[MapObjectType.BUILDING_GUARD_ROOM.getCode()];
    if (value >= 110) {
      value = 109;
    }
    value = (value << 8) + 37375;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Overlay corn farmers, capped at 15 and shifted by 12, lower the score to as little as 4095.
    value = city.overlayCounts[MapObjectType.BUILDING_FARMER_CORN.getCode()];
    if (value >= 16) {
      value = 15;
    }
    value = IntOps.maskWord(~((value << 8) << 4));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Map foresters, capped at 31 and shifted by 11, lower it to as little as 65535 - 63488 =
    // 2047.
    value = city.mapCounts[MapObjectType.BUILDING_FORESTER.getCode()];
    if (value >= 32) {
      value = 31;
    }
    value = IntOps.maskWord(~((value << 8) << 3));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Object stock plus castle counts, capped at 19, give the rising factor (n << 10) + 45055, up
    // to 64511.
    value = city.objectCounts[MapObjectType.BUILDING_STOCK.getCode()]
        + city.objectCounts[MapObjectType.BUILDING_CASTLE.getCode()];
    if (value >= 20) {
      value = 19;
    }
    value = ((value << 8) << 2) + 45055;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    return BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());
  }

  /**
   * Cursors are bound as in fertilityScore, on the fieldScore base. One factor is proportional to
   * objectCursor.read(64), and one check can set the result to 0.
   */
  private static int tavernScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = fieldScore(-1, landCursor, objectCursor, mapCursor);

    // read(30) plus read(58), capped at 19, maps to (n << 8) + 60415, a mild rise from 60415 to
    // 65279.
    int value = landCursor.read(30);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(58));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 60415);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(64), capped at 255 and shifted by 8 with no base, gives 0 for no entries
    // and 65280 at the cap.
    value = IntOps.setWord(value, objectCursor.read(64));
    if (IntOps.maskWord(value) >= 256) {
      value = IntOps.setWord(value, 255);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Any non-zero mapCursor.read(18) sets the score to 0, and the final multiply keeps it there.
    value = IntOps.setWord(value, mapCursor.read(18));
    if (IntOps.maskWord(value) != 0) {
      score = 0;
    }

    // objectCursor.read(18) is capped at 15 and shifted by 12; its complement can drop to 4095.
    value = IntOps.setWord(value, objectCursor.read(18));
    if (IntOps.maskWord(value) >= 16) {
      value = IntOps.setWord(value, 15);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Base chain for fertility, garden, well, hospital and tavern: five falling factors multiplied
   * into 65535. It returns the rotated product unmasked, and every caller masks it before its next
   * multiply.
   */
  private static int fieldScore(int score, IntCursor landCursor, IntCursor objectCursor,
      IntCursor mapCursor) {
    // landCursor.read(2) is capped at 2047 and shifted by 4, so its complement drops to no less
    // than 65535 - 32752 = 32783; this factor never cuts the score by more than about half.
    int value = landCursor.read(2);
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    // The chain always starts from -1; the score argument is not used.
    score = IntOps.maskWord(-1) * IntOps.maskWord(value);
    // With no entries the factor is 65535, and 65535 × 65535 = 0xFFFE0001 keeps 65534, so even a
    // neutral factor takes one unit off the starting value.
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(4) is capped at 899 and shifted by 6; its complement can drop to 65535 -
    // 57536 = 7999.
    value = IntOps.setWord(value, objectCursor.read(4));
    if (IntOps.maskWord(value) >= 900) {
      value = IntOps.setWord(value, 899);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Here the cap stores 1024 itself, so any count of 1024 or more gives 1024 << 5 = 32768, whose
    // complement is 32767.
    value = IntOps.setWord(value, landCursor.read(4));
    if (IntOps.maskWord(value) >= 1024) {
      value = IntOps.setWord(value, 1024);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 5);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // mapCursor.read(34) counts eight times and objectCursor.read(34) once. Capped at 127 and
    // shifted by 9, the complement can drop to 65535 - 65024 = 511.
    value = IntOps.setWord(value, mapCursor.read(34));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(34));
    if (IntOps.maskWord(value) >= 128) {
      value = IntOps.setWord(value, 127);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(28) is capped at 31 and shifted by 11; its complement can drop to 2047.
    value = IntOps.setWord(value, objectCursor.read(28));
    if (IntOps.maskWord(value) >= 32) {
      value = IntOps.setWord(value, 31);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return score;
  }

  /**
   * Public entry for factor 24; applyFactors passes the land, object and map cursors in order. A
   * long run of factors applies to every city, several of them proportional so that an empty entry
   * zeroes the result. A final group depends on city.level.
   */
  public static int overallScore(CityState city, IntCursor landCursor, IntCursor objectCursor,
      IntCursor mapCursor) {
    // landCursor.read(4), capped at 949 and shifted by 6, complements to as little as 4799. The
    // next factor, mapCursor.read(4) capped at 251 and shifted by 8, complements to as little as
    // 65535 - 64256 = 1279.
    int value = landCursor.read(4);
    if (IntOps.maskWord(value) >= 950) {
      value = IntOps.setWord(value, 949);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    int score = -1;
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, mapCursor.read(4));
    if (IntOps.maskWord(value) >= 252) {
      value = IntOps.setWord(value, 251);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(6) plus read(8), capped at 6999, gives (n << 2) + 37535, from 37535 up to 27996 + 37535
    // = 65531.
    value = IntOps.setWord(value, landCursor.read(6));
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(8));
    if (IntOps.maskWord(value) >= 7000) {
      value = IntOps.setWord(value, 6999);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 37535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(10), capped at 159, gives (n << 7) + 45055, up to 20352 + 45055 = 65407.
    value = IntOps.setWord(value, landCursor.read(10));
    if (IntOps.maskWord(value) >= 160) {
      value = IntOps.setWord(value, 159);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 45055);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(60) is proportional with no base, so an empty entry zeroes the whole
    // overall score; mapCursor.read(62) below works the same way.
    value = IntOps.setWord(value, objectCursor.read(60));
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 5);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(60), capped at 2047, maps to (n << 4) + 32767, so an empty entry halves the
    // score.
    value = IntOps.setWord(value, landCursor.read(60));
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 32767);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, mapCursor.read(62));
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 5);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(62), capped at 5999, maps to (n << 2) + 41535, up to 23996 + 41535 = 65531.
    value = IntOps.setWord(value, landCursor.read(62));
    if (IntOps.maskWord(value) >= 6000) {
      value = IntOps.setWord(value, 5999);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 41535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // Half of objectCursor.read(82), rounded down by the unsigned shift, plus read(64); reads of 7
    // and 3 give 3 + 3 = 6. Capped at 254, (n << 8) + 255 runs from 255 to 65279.
    value = IntOps.setWord(value, objectCursor.read(82));
    value = IntOps.setWord(value, IntOps.maskWord(value) >>> 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(64));
    if (IntOps.maskWord(value) >= 255) {
      value = IntOps.setWord(value, 254);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 255);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The land equivalent is capped at 1023 and maps to (n << 4) + 49151, from 49151 to 65519.
    value = IntOps.setWord(value, landCursor.read(82));
    value = IntOps.setWord(value, IntOps.maskWord(value) >>> 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(64));
    if (IntOps.maskWord(value) >= 1024) {
      value = IntOps.setWord(value, 1023);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 49151);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(64) is used again, now capped at 63 and shifted by 10 with no base, so an
    // empty entry zeroes the score and 63 gives 64512.
    value = IntOps.setWord(value, objectCursor.read(64));
    if (IntOps.maskWord(value) >= 64) {
      value = IntOps.setWord(value, 63);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(76) and read(78) are each capped at 249 and mapped to (n << 8) + 1535, from
    // 1535 to 63744 + 1535 = 65279. A zero in either one multiplies the score by about 0.02.
    value = IntOps.setWord(value, landCursor.read(76));
    if (IntOps.maskWord(value) >= 250) {
      value = IntOps.setWord(value, 249);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 1535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, landCursor.read(78));
    if (IntOps.maskWord(value) >= 250) {
      value = IntOps.setWord(value, 249);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 1535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(80), capped at 499, uses (n << 7) + 1535, so an empty entry also leaves only about
    // 0.02.
    value = IntOps.setWord(value, landCursor.read(80));
    if (IntOps.maskWord(value) >= 500) {
      value = IntOps.setWord(value, 499);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 1535);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // read(82), capped at 99, uses (n << 7) + 52735, so this factor never falls below about 0.8.
    value = IntOps.setWord(value, landCursor.read(82));
    if (IntOps.maskWord(value) >= 100) {
      value = IntOps.setWord(value, 99);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 52735);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // city.level selects the closing factors: below 8, three map-based factors; from 8 to 14, two
    // object-based ones; from 15 upward, none, so the chain ends after the landCursor.read(82)
    // factor.
    if (city.level < 15) {
      if (city.level < 8) {
        // mapCursor.read(78), capped at 62, gives (n << 9) + 33279, from 33279 up to 31744 + 33279
        // = 65023.
        value = IntOps.setWord(value, mapCursor.read(78));
        if (IntOps.maskWord(value) >= 63) {
          value = IntOps.setWord(value, 62);
        }
        value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
        value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
        value = IntOps.setWord(value, IntOps.maskWord(value) + 33279);
        score = IntOps.maskWord(score) * IntOps.maskWord(value);
        score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

        // mapCursor.read(80), capped at 126, gives (n << 8) + 33023, up to 32256 + 33023 = 65279.
        value = IntOps.setWord(value, mapCursor.read(80));
        if (IntOps.maskWord(value) >= 127) {
          value = IntOps.setWord(value, 126);
        }
        value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
        value = IntOps.setWord(value, IntOps.maskWord(value) + 33023);
        score = IntOps.maskWord(score) * IntOps.maskWord(value);
        score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

        // mapCursor.read(10) counts four times, plus objectCursor.read(10). Capped at 254, (n <<
        // 8) + 255 runs from 255 (about 0.004) to 65279.
        value = IntOps.setWord(value, mapCursor.read(10));
        value = IntOps.setWord(value, IntOps.maskWord(value) << 2);
        value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(10));
        if (IntOps.maskWord(value) >= 255) {
          value = IntOps.setWord(value, 254);
        }
        value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
        value = IntOps.setWord(value, IntOps.maskWord(value) + 255);
        score = IntOps.maskWord(score) * IntOps.maskWord(value);
        score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());
      } else {
        // objectCursor.read(78) uses the same cap of 126 and base of 33023 as mapCursor.read(80)
        // in the low-level branch.
        value = IntOps.setWord(value, objectCursor.read(78));
        if (IntOps.maskWord(value) >= 127) {
          value = IntOps.setWord(value, 126);
        }
        value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
        value = IntOps.setWord(value, IntOps.maskWord(value) + 33023);
        score = IntOps.maskWord(score) * IntOps.maskWord(value);
        score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

        // objectCursor.read(80), capped at 254 and shifted by 7, gives 32895 to 32512 + 32895 =
        // 65407.
        value = IntOps.setWord(value, objectCursor.read(80));
        if (IntOps.maskWord(value) >= 255) {
          value = IntOps.setWord(value, 254);
        }
        value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
        value = IntOps.setWord(value, IntOps.maskWord(value) + 32895);
        score = IntOps.maskWord(score) * IntOps.maskWord(value);
        score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());
      }
    }

    return IntOps.maskWord(score);
  }

  /**
   * Cursors are bound as in fertilityScore, on the gardenBedScore base. mapCursor.read(68) is
   * proportional with no base, so with no entries the chapel score is 0. The result is returned
   * without masking.
   */
  private static int chapelScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = gardenBedScore(-1, landCursor, objectCursor);

    int value = mapCursor.read(68);
    if (IntOps.maskWord(value) >= 16) {
      value = IntOps.setWord(value, 15);
    }
    // Capped at 15 and shifted by 12, the proportional factor is at most 61440, about 0.94.
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(24) is capped at 30 and shifted by 11; its complement can drop to 65535 -
    // 61440 = 4095.
    value = IntOps.setWord(value, objectCursor.read(24));
    if (IntOps.maskWord(value) >= 31) {
      value = IntOps.setWord(value, 30);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return score;
  }

  /**
   * Same shape as chapelScore, with the proportional factor from mapCursor.read(66) and the
   * falling one from objectCursor.read(26).
   */
  private static int marketplaceScore(IntCursor landCursor, IntCursor objectCursor,
      IntCursor mapCursor) {
    int score = gardenBedScore(-1, landCursor, objectCursor);

    int value = mapCursor.read(66);
    if (IntOps.maskWord(value) >= 16) {
      value = IntOps.setWord(value, 15);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(26));
    if (IntOps.maskWord(value) >= 31) {
      value = IntOps.setWord(value, 30);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return score;
  }

  /**
   * Cursors are bound as in fertilityScore, on the totalScore base. Six factors follow, three
   * falling and three rising.
   */
  private static int bathScore(GameState state, CityState city, IntCursor landCursor,
      IntCursor objectCursor, IntCursor mapCursor) {
    int score = totalScore(state, city, -1);

    // objectCursor.read(28) counts sixteen times, plus landCursor.read(28). Capped at 255 and
    // shifted by 8, the complement can leave just 255.
    int value = objectCursor.read(28);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(28));
    if (IntOps.maskWord(value) >= 256) {
      value = IntOps.setWord(value, 255);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // The 16, 2, 1 weighting at 14, as in gardenScore, is capped at 255 and mapped to (n << 7) +
    // 32767; an empty sum halves the score and the cap gives 65407.
    value = IntOps.setWord(value, mapCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, IntOps.maskWord(value) + objectCursor.read(14));
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + landCursor.read(14));
    if (IntOps.maskWord(value) >= 256) {
      value = IntOps.setWord(value, 255);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 7);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 32767);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // mapCursor.read(14) alone is capped at 14 and mapped to (n << 12) + 4095, rising from about
    // 0.06 to 57344 + 4095 = 61439, the widest range of the rising factors in this chain.
    value = IntOps.setWord(value, mapCursor.read(14));
    if (IntOps.maskWord(value) >= 15) {
      value = IntOps.setWord(value, 14);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 4095);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // landCursor.read(44), capped at 19, adds (n << 9) + 55295, up to 65023.
    value = IntOps.setWord(value, landCursor.read(44));
    if (IntOps.maskWord(value) >= 20) {
      value = IntOps.setWord(value, 19);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 1);
    value = IntOps.setWord(value, IntOps.maskWord(value) + 55295);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    // objectCursor.read(74) is capped at 1023 and shifted by 6, so its complement can drop to
    // 65535 - 65472 = 63. The read(60) factor below, capped at 2047 and shifted by 3, drops to no
    // less than 65535 - 16376 = 49159.
    value = IntOps.setWord(value, objectCursor.read(74));
    if (IntOps.maskWord(value) >= 1024) {
      value = IntOps.setWord(value, 1023);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 6);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(60));
    if (IntOps.maskWord(value) >= 2048) {
      value = IntOps.setWord(value, 2047);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return IntOps.maskWord(score);
  }

  /**
   * Same shape as chapelScore: proportional mapCursor.read(70), then falling
   * objectCursor.read(22).
   */
  private static int quarryScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = gardenBedScore(-1, landCursor, objectCursor);

    int value = mapCursor.read(70);
    if (IntOps.maskWord(value) >= 16) {
      value = IntOps.setWord(value, 15);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(22));
    if (IntOps.maskWord(value) >= 31) {
      value = IntOps.setWord(value, 30);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return score;
  }

  /**
   * Same shape as chapelScore: proportional mapCursor.read(72), then falling
   * objectCursor.read(20).
   */
  private static int mineScore(IntCursor landCursor, IntCursor objectCursor, IntCursor mapCursor) {
    int score = gardenBedScore(-1, landCursor, objectCursor);

    int value = mapCursor.read(72);
    if (IntOps.maskWord(value) >= 16) {
      value = IntOps.setWord(value, 15);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 4);
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    value = IntOps.setWord(value, objectCursor.read(20));
    if (IntOps.maskWord(value) >= 31) {
      value = IntOps.setWord(value, 30);
    }
    value = IntOps.setWord(value, IntOps.maskWord(value) << 8);
    value = IntOps.setWord(value, IntOps.maskWord(value) << 3);
    value = IntOps.setWord(value, ~IntOps.maskWord(value));
    score = IntOps.maskWord(score) * IntOps.maskWord(value);
    score = BitOps.rotateRight(score, 16, BitWidth.DWORD.getBits());

    return score;
  }
}

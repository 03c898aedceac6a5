/*
 * Tracks one city's progress toward a food-chain victory and builds the title and rows that a
 * win-condition panel shows. Each call to update records which of six building types the city has
 * ever owned and recounts its fish, bread and ham. Once all nine goals hold, it marks this city as
 * the winner in the shared game state, then rebuilds the title, the overall status and eleven
 * rows. getTitle, getStatus and getRows only hand back what the latest update stored, so update
 * must run before they are read. Building goals stay met once reached, while stock goals are
 * rechecked on every call and can lapse.
 */
package net.syretra.game.serflings.objectives;

import java.util.Arrays;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.assets.ColorScheme;

/**
 * Win conditions for building a food production chain and stocking fish, bread and ham.
 */
public final class FoodObjective implements WinConditionSource {

    /**
     * Rebuilt from scratch on each update as the mode label, a space, then a bracketed progress
     * count or won/lost text. It is null until update first runs.
     */
    private String title;
    /**
     * Holds a ColorScheme value: INCOMPLETE while the game is undecided, COMPLETE if this city
     * won, and LOST_COLOR if another city won.
     */
    private int state;
    
    /**
     * These six flags are only ever set to true in this class, so a building type counts as built
     * even after the city no longer has one.
     */
    private boolean hasFisherman;
    private boolean hasFarmerCorn;
    private boolean hasWindmill;
    private boolean hasBakery;
    private boolean hasPigFarm;
    private boolean hasButcher;
    
    /**
     * Eleven rows in a fixed order: 0 is the construction header, 1 to 6 are buildings, 7 is the
     * production header and 8 to 10 are stocks. Every index used in update depends on this order
     * and size.
     */
    private ConditionRow[] tasks = {
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),
    };
    
    @Override
    public final void update(GameState gs,CityState city) {
        // The value is read before the win check below writes gs.deaths. So in the call that
        // records the win, the title still shows a count such as "[9/9]", and the won text appears
        // from the next call.
        final int deaths=gs.deaths;
        if(city.buildingCounts[BuildingType.FISHERMAN.getIndex()]>0) hasFisherman=true;
        if(city.buildingCounts[BuildingType.FARMER_CORN.getIndex()]>0) hasFarmerCorn=true;
        if(city.buildingCounts[BuildingType.WINDMILL.getIndex()]>0) hasWindmill=true;
        if(city.buildingCounts[BuildingType.BAKERY.getIndex()]>0) hasBakery=true;
        if(city.buildingCounts[BuildingType.FARMER_PIGS.getIndex()]>0) hasPigFarm=true;
        if(city.buildingCounts[BuildingType.BUTCHER.getIndex()]>0) hasButcher=true;
        // Stocks are read fresh on every call, so a stock goal met earlier stops counting if that
        // stock later falls below 5.
        final int fish=GameContext.count(city.goodCounts[Good.FISH.getIndex()]);
        final int bread=GameContext.count(city.goodCounts[Good.BREAD.getIndex()]);
        final int ham=GameContext.count(city.goodCounts[Good.HAM.getIndex()]);
        // Nine goals in all, so met runs from 0 to 9, and the value 9 in the check below must
        // change if a goal is added or removed.
        int met=0;
        if(hasFisherman) met++;
        if(hasFarmerCorn) met++;
        if(hasWindmill) met++;
        if(hasBakery) met++;
        if(hasPigFarm) met++;
        if(hasButcher) met++;
        if(fish>=5) met++;
        if(bread>=5) met++;
        if(ham>=5) met++;
        // Set once the game is decided, so that the end of update overrides every row colour.
        boolean fin=false;
        // every goal met: the game is won (GameContext.checkWinner runs this check each cycle)
        if(met==9&&deaths==TickRunner.UNDECIDED) gs.deaths=city.getIndex();
        // Any mode other than mission or tutorial falls back to the generic game title.
        if(gs.config.mode==GameType.MISSION)
            title=Messages.get("winConditions.title.mission");
        else if(gs.config.mode==GameType.TUTORIAL)
            title=Messages.get("winConditions.title.tutorial");
        else
            title=Messages.get("winConditions.title.game");
        title+=" ";
        // Only the exact value 65535 counts as not yet won; any other value is the winner's index.
        // For example, four buildings and 5 fish give a title ending in "[5/9]".
        if(deaths==TickRunner.UNDECIDED) { //incomplete
            title+="["+met+"/9]";
            state=ColorScheme.INCOMPLETE;
        } else if(deaths==city.getIndex()) {
            title+="["+Messages.get("game.won")+"]";
            state=ColorScheme.COMPLETE;
            fin=true;
        } else {
            title+="["+Messages.get("game.lost")+"]";
            state=ColorScheme.LOST_COLOR;
            fin=true;
        }
        
        // Header rows are highlighted and carry fixed text. Their state is derived further down,
        // after the rows beneath them are filled.
        tasks[0].visible=true;
        tasks[0].highlighted=true;
        tasks[0].text=Messages.get("winConditions.tutorial.construction");
        
        tasks[1].visible=true;
        // Each building row reads "- <name>: 1/1" once its flag is set and "- <name>: 0/1" before
        // that.
        tasks[1].text="- "+Messages.get("building.title.fisherman");
        if(hasFisherman) {
            tasks[1].text+=": 1/1";
            tasks[1].state=ColorScheme.COMPLETE;
        } else {
            tasks[1].text+=": 0/1";
            tasks[1].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[2].visible=true;
        tasks[2].text="- "+Messages.get("building.title.farmer_corn");
        if(hasFarmerCorn) {
            tasks[2].text+=": 1/1";
            tasks[2].state=ColorScheme.COMPLETE;
        } else {
            tasks[2].text+=": 0/1";
            tasks[2].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[3].visible=true;
        tasks[3].text="- "+Messages.get("building.title.windmill");
        if(hasWindmill) {
            tasks[3].text+=": 1/1";
            tasks[3].state=ColorScheme.COMPLETE;
        } else {
            tasks[3].text+=": 0/1";
            tasks[3].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[4].visible=true;
        tasks[4].text="- "+Messages.get("building.title.bakery");
        if(hasBakery) {
            tasks[4].text+=": 1/1";
            tasks[4].state=ColorScheme.COMPLETE;
        } else {
            tasks[4].text+=": 0/1";
            tasks[4].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[5].visible=true;
        tasks[5].text="- "+Messages.get("building.title.farmer_pigs");
        if(hasPigFarm) {
            tasks[5].text+=": 1/1";
            tasks[5].state=ColorScheme.COMPLETE;
        } else {
            tasks[5].text+=": 0/1";
            tasks[5].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[6].visible=true;
        tasks[6].text="- "+Messages.get("building.title.butcher");
        if(hasButcher) {
            tasks[6].text+=": 1/1";
            tasks[6].state=ColorScheme.COMPLETE;
        } else {
            tasks[6].text+=": 0/1";
            tasks[6].state=ColorScheme.INCOMPLETE;
        }
        
        // The construction header counts as complete only when all six building rows do, which is
        // why this check has to come after rows 1 to 6 are set.
        if(
                tasks[1].state==ColorScheme.COMPLETE&&
                tasks[2].state==ColorScheme.COMPLETE&&
                tasks[3].state==ColorScheme.COMPLETE&&
                tasks[4].state==ColorScheme.COMPLETE&&
                tasks[5].state==ColorScheme.COMPLETE&&
                tasks[6].state==ColorScheme.COMPLETE)
            tasks[0].state=ColorScheme.COMPLETE;
        else
            tasks[0].state=ColorScheme.INCOMPLETE;
        
        tasks[7].visible=true;
        tasks[7].highlighted=true;
        tasks[7].text=Messages.get("winConditions.tutorial.production");
        
        tasks[8].visible=true;
        tasks[8].text="- "+Messages.get("goods.title.fish");
        // A stock of 5 or more is displayed as 5/5 rather than the real amount. For example, 7
        // fish shows "5/5" and 3 fish shows "3/5".
        if(fish>=5) {
            tasks[8].text+=": 5/5";
            tasks[8].state=ColorScheme.COMPLETE;
        } else {
            tasks[8].text+=": "+fish+"/5";
            tasks[8].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[9].visible=true;
        tasks[9].text="- "+Messages.get("goods.title.bread");
        if(bread>=5) {
            tasks[9].text+=": 5/5";
            tasks[9].state=ColorScheme.COMPLETE;
        } else {
            tasks[9].text+=": "+bread+"/5";
            tasks[9].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[10].visible=true;
        tasks[10].text="- "+Messages.get("goods.title.ham");
        if(ham>=5) {
            tasks[10].text+=": 5/5";
            tasks[10].state=ColorScheme.COMPLETE;
        } else {
            tasks[10].text+=": "+ham+"/5";
            tasks[10].state=ColorScheme.INCOMPLETE;
        }
        
        // The production header follows rows 8 to 10 the same way the construction header follows
        // the building rows.
        if(
                tasks[8].state==ColorScheme.COMPLETE&&
                tasks[9].state==ColorScheme.COMPLETE&&
                tasks[10].state==ColorScheme.COMPLETE)
            tasks[7].state=ColorScheme.COMPLETE;
        else
            tasks[7].state=ColorScheme.INCOMPLETE;
        
        // Forces every row, headers included, to the title's state so rows whose stock has dropped
        // below 5 do not contradict a decided title.
        if(fin) //match objectives to the game's decided state
            Arrays.stream(tasks).forEach(t->t.state=state);
    }

    /**
     * Returns null if update has not yet run.
     */
    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final int getStatus() {
        return state;
    }
    
    /**
     * Returns the same array that update writes into, so whoever holds it sees each later update.
     */
    @Override
    public final ConditionRow[] getRows() {
        return tasks;
    }
    
}

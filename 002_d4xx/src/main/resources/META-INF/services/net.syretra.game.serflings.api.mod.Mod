net.syretra.game.serflings.mod.d4xx.D4xxMod

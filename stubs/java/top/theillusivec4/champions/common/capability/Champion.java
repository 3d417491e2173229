// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): one entity's champion data and its client-side view (rank, affixes).
package top.theillusivec4.champions.common.capability;

import java.util.List;
import java.util.Optional;

import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.rank.Rank;

public class Champion {

    private final Client client;

    public Champion(Rank rank, List<IAffix> affixes) {
        this.client = new Client(rank, affixes);
    }

    public Client getClient() {
        return client;
    }

    public static class Client {

        private final Rank rank;
        private final List<IAffix> affixes;

        Client(Rank rank, List<IAffix> affixes) {
            this.rank = rank;
            this.affixes = List.copyOf(affixes);
        }

        public Optional<Rank> getRank() {
            return Optional.ofNullable(rank);
        }

        public List<IAffix> getAffixes() {
            return affixes;
        }
    }
}

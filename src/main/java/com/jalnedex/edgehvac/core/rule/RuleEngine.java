/*
 * Sends each input to the first registered rule, in registration order, whose matches accepts it,
 * and returns that rule's process result. It returns null if no rule matches.
 */
package com.jalnedex.edgehvac.core.rule;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class RuleEngine<T, O> {
    /**
     * A copy-on-write list lets rules be registered or removed while rule or stop is iterating;
     * each pass sees a snapshot.
     */
    List<RuleI<T, O>> rules = new CopyOnWriteArrayList<>();

    public O rule(T arg){
        Optional<O> optional = rules.stream()
                .filter(r -> r.matches(arg))
                .findFirst().map(r -> r.process(arg));
        if (optional.isPresent()){
            return optional.get();
        }
        // Also reached when the matching rule's process returns null, because Optional.map turns a
        // null result into empty.
        return null;
    }

    public void stop(){
        rules.forEach(RuleI::stop);
    }

    public RuleEngine registerRule(RuleI<T, O> rule){
        rules.add(rule);
        return this;
    }

    public void unregisterRule(RuleI<T, O> rule){
        rules.remove(rule);
    }
}

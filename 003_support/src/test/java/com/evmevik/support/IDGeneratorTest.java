package com.evmevik.support;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IDGeneratorTest {

  @Test
  void producesDistinctNonNegativeIds() {
    Set<Long> ids = new HashSet<>();
    for (int i = 0; i < 1000; i++) {
      long id = IDGenerator.produce();
      assertTrue(id >= 0, "negative id " + id);
      ids.add(id);
    }
    assertEquals(1000, ids.size());
  }
}

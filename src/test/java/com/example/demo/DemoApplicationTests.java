/*
 * Checks that the Spring Boot application context starts; the single test fails only if startup
 * fails.
 */
package com.example.demo;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DemoApplicationTests {

	@Test
	void contextLoads() {
		Assertions.assertNull(null);
	}

}

package com.zenrenix.taxophone.provider.requirements_provider.models;

public class ListRequirements {
}

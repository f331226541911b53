package com.zenrenix.taxophone.provider.requirements_provider.models;

public class Requirement {
    public enum ValueType { STR, BOOL, NUM, NUM_LIST, ENUM, DATE, DATE_TIME }
    public static class Value {}
    public static class EnumValue {}
    public enum Rating { X; public static Rating fromInteger(int i){return null;} }
}

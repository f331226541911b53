package com.zenrenix.taxophone.provider.order_provider.models.exceptions;

public class CancelOrderException extends java.io.IOException {
}

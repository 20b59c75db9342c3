/*
 * Lists the gRPC status codes in wire order, so each constant's ordinal is the number sent, from
 * OK as 0 to UNAUTHENTICATED as 16.
 */
package com.evnovia.pbj.runtime.grpc;

/**
 * The standard gRPC status codes. The order is the wire value: {@code ordinal()} is the code.
 */
public enum GrpcStatus {
    OK,
    CANCELLED,
    UNKNOWN,
    INVALID_ARGUMENT,
    DEADLINE_EXCEEDED,
    NOT_FOUND,
    ALREADY_EXISTS,
    PERMISSION_DENIED,
    RESOURCE_EXHAUSTED,
    FAILED_PRECONDITION,
    ABORTED,
    OUT_OF_RANGE,
    UNIMPLEMENTED,
    INTERNAL,
    UNAVAILABLE,
    DATA_LOSS,
    UNAUTHENTICATED
}

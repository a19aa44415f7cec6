/*
 * Declares an empty interface with no endpoints for Retrofit to build.
 */
package com.example.yanmo.mapper;

public interface PostApiService {
}

package com.amazon.photos.operations;

public class WorkerPool {
}

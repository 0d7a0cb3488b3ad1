/*
 * Process-wide event bus: post() pushes any object into one serialized PublishSubject, and
 * toFlowable() hands each subscriber only the events of the requested type that are posted after
 * it subscribes.
 */
package com.quatatec.filemanager.rx;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {
    /**
     * volatile, together with the second null check under the lock in getInstance, keeps two
     * threads from each building a bus.
     */
    private static volatile RxBus instance;

    private final Subject<Object> subject;

    private RxBus(){
        subject = PublishSubject.create().toSerialized();
    }

    public static RxBus getInstance(){
        if (instance == null){
            synchronized (RxBus.class){
                if (instance == null){
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event){
        subject.onNext(event);
    }

    public <T> Flowable<T> toFlowable(Class<T> eventType){
        // DROP discards events that a subscriber has not yet requested instead of buffering them.
        return subject.ofType(eventType).toFlowable(BackpressureStrategy.DROP);
    }
}

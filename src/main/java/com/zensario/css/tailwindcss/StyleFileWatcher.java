package com.zensario.css.tailwindcss;

import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 특정 디렉터리 내의 파일 변경을 감지하고 관련 작업을 수행하는 클래스입니다.<br>
 * 이 클래스는 파일 시스템의 변화(생성, 삭제, 수정 등)를 모니터링하고 <br>
 * 클래스명 추출, 스타일시트 업데이트 등의 작업을 수행합니다.
 */
public final class StyleFileWatcher implements Runnable {

	/** 모니터링 실행 여부 */
	private final AtomicBoolean running = new AtomicBoolean(true);
	private Thread thread;

	/** 감지할 디렉터리 경로 */
	private Path directory;
	/** 클래스명 추출기 */
	private ClassNameScanner scanner;
	/** 클래스명을 매칭하여 CSS에 반영 */
	private TailwindClassResolver updater;

	/**
	 * In production every field stays null, so this watcher must only be started outside
	 * production.
	 */
	public StyleFileWatcher() {
		if (AppUtils.isProduction()) {
			return;
		}
		directory = Paths.get(AppUtils.getHomeProperty() + "/web/resource/script");
		scanner = new ClassNameScanner();
		updater = new TailwindClassResolver();
	}

	@Override
	public final void run() {
		// Only this one directory is registered. Files in its subdirectories raise no events.
		try (WatchService service = FileSystems.getDefault().newWatchService()) {

			// ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY 이벤트를 감지
			directory.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);

			System.out.println("파일 변경 모니터링 시작: " + directory);

			while (running.get()) {
				WatchKey key;
				try {
					// Blocks until an event arrives. The interrupt from stop() ends the loop.
					key = service.take(); // 이벤트가 발생할 때까지 스레드가 대기 상태 유지
				} catch (InterruptedException e1) {
					// 인터럽트 시 종료
					break;
				}

				for (WatchEvent<?> event : key.pollEvents()) {
					// 이벤트 정보 출력
					WatchEvent.Kind<?> kind = event.kind();
					WatchEvent<Path> ev = (WatchEvent<Path>) event;
					Path fileName = ev.context();

					// The event context is a name relative to the watched directory, so it is
					// resolved against it. A deleted file gives an empty set.
					Set<String> classNames = scanner.extractClassNames(new File(directory.toString(), fileName.toString()));
					// Every event resolves and appends; the appender skips classes already present
					// in the SCSS file.
					updater.updateStylesheet(classNames);
					System.out.println(classNames);

					System.out.println(kind.name() + ": " + fileName);
				}

				boolean valid;

				// The key must be reset to deliver further events. False means the key is no
				// longer valid, so watching ends.
				if (!(valid = key.reset())) {
					// 디렉토리가 더 이상 접근 불가한 경우 루프 종료
					break;
				}
			}
		} catch (IOException e) {
			System.err.println("에러 발생: " + e);
		}
	}

	/**
	 * 모니터링을 시작하는 메서드입니다.
	 */
	public final void start() {
		// Each call starts a new thread, and stop() interrupts only the most recent one.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 모니터링을 중지하는 메서드입니다.
	 */
	public final void stop() {
		running.set(false);
		thread.interrupt();
	}
}

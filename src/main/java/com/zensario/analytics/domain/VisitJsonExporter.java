package com.zensario.analytics.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonStreamer;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.MfDate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 접속 로그를 Json 파일로 내보낸다.
 */
public final class VisitJsonExporter {

	/** 기간 내 접속 로그를 Consumer에 넘긴다. 당일 로그는 DB에서, 그 외에는 Json 파일에서 읽는다. */
	final void forEachVisit(MfDate startTime, MfDate endTime, Consumer<Visit> visitConsumer) {
		// A range that ends before it starts is rejected; a single day (start equals end) is
		// allowed.
		if(startTime.isAfter(endTime)) {
			throw ErrorType.INVALID_PARAMETER.newException();
		}

		MfDate t = startTime;
		while(true) {
			// Today's visits are still in the DB and are read directly; exporting today would
			// freeze a partial day into a file.
			if(t.equals(MfDate.today())) {
				ModelQueries.forEach(Visit.class, q -> q.addDateBetween("R_CREATE_TIME", MfDate.today(), MfDate.today()), visitConsumer);
			} else if(t.isBefore(MfDate.today())) {
				File jsonFile;
				// exportDay writes a past day's file only if it is missing, and deletes that day's
				// DB rows (the true argument).
				if((jsonFile = exportDay(t, true)).exists()) {
					VisitReader.readVisits(jsonFile, visitConsumer);
				}
			}
			// The loop compares by equality, so endTime is included and must be reachable from
			// startTime by adding days.
			if(t.equals(endTime)) {
				break;
			}
			t = t.plusDays(1);
		}
	}

	/**
	 * 날짜별로 접속 기록 파일을 만들어 낸다.
	 * @param startDate			접속 기록 생성 시작 날짜
	 * @param endDate			생성을 멈출 날짜 (포함하지 않으며, null 이거나 오늘 이후면 오늘)
	 * @param shouldBeRemoved 	각 접속로그 파일 생성 작업을 마친 원본 데이터를 삭제할지 결정한다.
	 */
	public final void exportVisits(MfDate startDate, MfDate endDate, boolean shouldBeRemoved) {
		// The end date is exclusive and capped at today, so today is never exported while it is
		// still filling up.
		if(endDate == null || endDate.isAfter(MfDate.today())) {
			endDate = MfDate.today();
		}
		MfDate current = startDate;
		while(current.isBefore(endDate)) {
			exportDay(current, shouldBeRemoved);
			current = current.plusDays(1);
		}
	}

	/**
	 * 하루치 접속 기록을 Json 파일로 변환한다.
	 * @param day				내보낼 날짜
	 * @param shouldBeRemoved 	각 접속로그 파일 생성 작업을 마친 원본 데이터를 삭제할지 결정한다.
	 * @return					접속 기록 Json 파일
	 */
	private File exportDay(MfDate day, boolean shouldBeRemoved) {
		File jsonFile;
		// An existing file is reused as it is; its rows are not exported again and no delete or
		// broadcast follows.
		if(!(jsonFile = Visit.getLogFile(day)).exists()) {

			try(Writer writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(jsonFile.toPath()), StandardCharsets.UTF_8))) {

				JsonStreamer streamer = new JsonStreamer(writer);

				// Separate start and end copies of the day give a date-between range covering that
				// single day.
				MfDate startDay = new MfDate(day.toCompactString());
				MfDate endDay = new MfDate(day.toCompactString());

				VisitIndexer indexer = new VisitIndexer();
				// JsonStreamer로 접속로그와 집계 데이터를 쓴다.
				streamer.writeObject(() -> {
					// Json 파일의 'values' 필드에 접속로그를 쓴다.
					streamer.writeField("values", () -> {
						streamer.writeArray(() -> {
							ModelQueries.forEach(Visit.class, q -> q.addDateBetween("R_CREATE_TIME", startDay, endDay), (visit) -> {
								// Converting each visit through the indexer fills the dimension
								// counts that are written after the values array.
								streamer.writeElement(indexer.toJson(visit));
							});
						});
					}); // Json 의 values 필드

					// 집계 항목별로 값 목록을 쓴다.
					indexer.dimensionNames().forEach(name -> {
						Map<String, ?> counts;
						// Dimensions with no values are left out of the file completely, not
						// written as empty arrays.
						if(!(counts = indexer.countsFor(name)).isEmpty()) {
							streamer.writeField(name, () -> {
								streamer.writeArray(() -> {
									counts.keySet().forEach(streamer::writeString);
								}); // 배열 안에 문자열 요소들
							}); // 배열을 담는 필드
						}
					}); // 집계 항목별 값 목록
				}); // Json 루트 객체
				writer.flush();

				// 접속로그 Json 파일이 만들어졌으면 DB에 저장된 접속 로그는 삭제 처리한다.
				if(shouldBeRemoved) {
					// Rows are deleted only after the whole JSON root has been written without an
					// IOException.
					MfDate startDate = new MfDate(day.toCompactString());
					MfDate endDate = new MfDate(day.toCompactString());
					ModelQueries.delete(Visit.class, q -> q.addDateBetween("R_CREATE_TIME", startDate, endDate));
				}

				// 생성된 파일을 캐시에 반영한다.
				VisitCache.initialize(jsonFile);

				// 접속로그 Json 파일 생성 이벤트를 알린다.
				ClusterBroadcaster.INSTANCE.broadcast(EventType.VISIT_JSON_FILE_CREATED, json -> {
					json.putString("file", jsonFile.getAbsolutePath());
				});

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return jsonFile;
	}
}
